/*
 * Adapts the BEM Emmet filter to JSX: it applies only where the dialect detector reports JSX, and
 * it writes generated class names into the className attribute.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.emmet.filters.BemEmmetFilter;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSXBemEmmetFilter extends BemEmmetFilter {

  @Override
  public boolean isMyContext(@NotNull PsiElement context) {
    return DialectDetector.isJSX(context);
  }

  @NotNull
  @Override
  public String getClassAttributeName() {
    return "className";
  }
}
