// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.extension;

import com.intellij.json.psi.JsonFile;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ThreeState;
import com.jetbrains.jsonSchema.extension.adapters.JsonLikeSyntaxAdapter;
import com.jetbrains.jsonSchema.impl.JsonOriginalPsiWalker;
import com.jetbrains.jsonSchema.impl.JsonSchemaObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks a PSI tree that holds JSON-like data (JSON itself, or object literals of another language).
 */
public interface JsonLikePsiWalker {
  ExtensionPointName<JsonLikePsiWalkerFactory> EP_NAME = ExtensionPointName.create("com.intellij.jsonLikePsiWalkerFactory");

  @NotNull
  ThreeState isName(@NotNull PsiElement element);

  @Nullable
  default JsonLikeSyntaxAdapter getSyntaxAdapter(@NotNull Project project) {
    return null;
  }

  @Nullable
  static JsonLikePsiWalker getWalker(@NotNull PsiElement element, @NotNull JsonSchemaObject schemaObject) {
    for (JsonLikePsiWalkerFactory factory : EP_NAME.getExtensionList()) {
      if (factory.handles(element)) return factory.create(schemaObject);
    }
    return element.getContainingFile() instanceof JsonFile ? JsonOriginalPsiWalker.INSTANCE : null;
  }
}
