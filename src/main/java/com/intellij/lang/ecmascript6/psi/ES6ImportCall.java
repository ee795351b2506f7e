/*
 * Gives the string literal argument of a dynamic import, or null when there is none, and a
 * never-null collection of the elements it resolves to.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * import("module") as an expression.
 */
public interface ES6ImportCall extends JSExpression {
  @Nullable
  JSLiteralExpression getStringArgument();

  @NotNull
  Collection<PsiElement> resolveReferencedElements();
}
