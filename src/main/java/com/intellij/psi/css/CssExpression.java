package com.intellij.psi.css;

import com.intellij.psi.PsiLanguageInjectionHost;

/**
 * The old "expression(...)" value, whose body is JavaScript.
 */
public interface CssExpression extends CssElement, PsiLanguageInjectionHost {
}
