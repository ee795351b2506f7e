/*
 * Connects JavaScript PSI to JSON-schema walking. It claims JS elements and leaf tokens under
 * them, and returns one of two shared walkers depending on whether the schema admits arrays.
 */
package com.intellij.lang.javascript.json;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker;
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalkerFactory;
import com.jetbrains.jsonSchema.impl.JsonSchemaObject;
import com.jetbrains.jsonSchema.impl.JsonSchemaType;

import org.jetbrains.annotations.NotNull;

public class JSJsonLikePsiWalkerFactory implements JsonLikePsiWalkerFactory {
  @Override
  public boolean handles(@NotNull PsiElement element) {
    // Because && binds tighter than ||, the parent check applies only to leaf elements, and a leaf
    // under a non-JS parent is rejected.
    return element instanceof JSElement || element instanceof LeafPsiElement && element.getParent() instanceof JSElement;
  }

  @NotNull
  @Override
  public JsonLikePsiWalker create(@NotNull JsonSchemaObject schemaObject) {
    // Arrays are allowed when the schema's single type is array or any type variant is array; a
    // null variants list counts as none.
    final boolean allowsArray =
      schemaObject.getType() == JsonSchemaType._array ||
      (schemaObject.getTypeVariants() != null && schemaObject.getTypeVariants().contains(JsonSchemaType._array));
    return allowsArray ? JSJsonLikePsiWalker.INSTANCE_ARRAY_ALLOWED : JSJsonLikePsiWalker.INSTANCE_ARRAY_NOT_ALLOWED;
  }
}
