package com.intellij.psi.css.resolve;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.css.reference.CssReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An external URL in a stylesheet. It resolves to the element itself, so it is never reported as
 * unknown; it is soft.
 */
public class UrlReference extends PsiReferenceBase<PsiElement> implements CssReference {
  public UrlReference(@NotNull PsiElement element, @NotNull TextRange range) {
    // The true flag makes the reference soft, so an unresolved URL is not highlighted as an error.
    super(element, range, true);
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    return getElement();
  }

  @NotNull
  @Override
  public String getUnresolvedMessagePattern() {
    // getValue() is the text inside the reference's range, here the URL itself.
    return "Cannot resolve URL " + getValue();
  }
}
