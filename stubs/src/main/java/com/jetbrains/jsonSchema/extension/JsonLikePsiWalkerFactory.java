// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.extension;

import com.intellij.psi.PsiElement;
import com.jetbrains.jsonSchema.impl.JsonSchemaObject;
import org.jetbrains.annotations.NotNull;

public interface JsonLikePsiWalkerFactory {
  boolean handles(@NotNull PsiElement element);

  @NotNull
  JsonLikePsiWalker create(@NotNull JsonSchemaObject schemaObject);
}
