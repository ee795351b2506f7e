// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.jsonSchema.impl;

import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.psi.PsiElement;
import com.intellij.util.ThreeState;
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker;
import org.jetbrains.annotations.NotNull;

/**
 * The walker of JSON files.
 */
public final class JsonOriginalPsiWalker implements JsonLikePsiWalker {
  public static final JsonOriginalPsiWalker INSTANCE = new JsonOriginalPsiWalker();

  private JsonOriginalPsiWalker() {
  }

  @NotNull
  @Override
  public ThreeState isName(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent instanceof JsonProperty) {
      return ((JsonProperty)parent).getNameElement() == element ? ThreeState.YES : ThreeState.NO;
    }
    if (element instanceof JsonStringLiteral && ((JsonStringLiteral)element).isPropertyName()) return ThreeState.YES;
    return ThreeState.NO;
  }
}
