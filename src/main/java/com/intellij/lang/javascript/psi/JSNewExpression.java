/*
 * A new call, with an optional element giving an array initializing type.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSNewExpression extends JSCallExpression {
  @Nullable
  PsiElement getArrayInitializingType();
}
