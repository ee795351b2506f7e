// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface JsonFile extends JsonElement, PsiFile {
  @Nullable
  JsonValue getTopLevelValue();

  @NotNull
  List<JsonValue> getAllTopLevelValues();
}
