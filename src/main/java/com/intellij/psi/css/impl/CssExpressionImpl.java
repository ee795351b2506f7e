/*
 * Language-injection host for an "expression(...)" value. The host always reports itself valid.
 * Text updates re-parse a whole property value and swap in the expression found there. The escaper
 * maps host text one to one.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssExpression;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * "expression(...)": its body is JavaScript, injected into this host.
 */
public class CssExpressionImpl extends CssElementImpl implements CssExpression {
  CssExpressionImpl() {
    super(CssElementTypes.CSS_EXPRESSION);
  }

  @Override
  public boolean isValidHost() {
    return true;
  }

  /**
   * Replaces this host by one parsed from the new text.
   */
  @Override
  public PsiLanguageInjectionHost updateText(@NotNull String text) {
    // The new text is parsed as a whole property value, so it must contain the full
    // "expression(...)" form.
    CssTermList value = CssElementFactory.getInstance(getProject()).createPropertyValue(text, getLanguage());
    CssExpression expression = PsiTreeUtil.findChildOfType(value, CssExpression.class);
    // If the parse holds no expression, this element is returned unchanged.
    return expression != null ? (CssExpression)replace(expression) : this;
  }

  @NotNull
  @Override
  public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
    // The simple escaper maps offsets directly, with no unescaping.
    return LiteralTextEscaper.createSimple(this);
  }
}
