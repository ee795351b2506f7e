/*
 * A function used as an expression, possibly assigned to a named element and possibly named
 * itself.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSFunctionExpression extends JSFunction, JSExpression {
  @Nullable
  JSQualifiedNamedElement getElementAssignedTo();

  @Nullable
  PsiElement getOwnNameIdentifier();
}
