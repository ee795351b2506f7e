// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi;

import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonProperty extends JsonElement, PsiNamedElement {
  @NotNull
  @Override
  String getName();

  @NotNull
  JsonValue getNameElement();

  @Nullable
  JsonValue getValue();
}
