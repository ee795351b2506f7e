package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * The this keyword; resolve gives null when it stands for nothing known.
 */
public interface JSThisExpression extends JSExpression {
  /**
   * The class or the function that this stands for here.
   */
  @Nullable
  PsiElement resolve();
}
