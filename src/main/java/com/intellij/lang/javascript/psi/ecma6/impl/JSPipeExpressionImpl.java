/*
 * Treats a pipe, a binary expression, as a call. The left operand is the single argument and the
 * right operand is the callee, so `a` piped into `f` reads as f(a).
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPipeExpression;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPipeExpressionImpl extends JSBinaryExpressionImpl implements JSPipeExpression {

  public JSPipeExpressionImpl(IElementType elementType) {
    super(elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the dedicated pipe callback, and any other visitor falls back to the
    // generic element visit.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSPipeExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public @NotNull JSExpression [] getArguments() {
    final JSExpression lOperand = getLOperand();
    // An absent left operand gives no arguments instead of an array holding null.
    return lOperand == null ? JSExpression.EMPTY_ARRAY : new JSExpression[] {lOperand};
  }

  @Override
  public int getFirstArgumentIndex() {
    // The piped value is argument zero, so argument numbering starts at 0.
    return 0;
  }

  @Override
  public @Nullable JSExpression getMethodExpression() {
    // The right operand plays the role of the called function and may be null when absent.
    return getROperand();
  }
}
