/*
 * Base of stubless expressions: replacing with another expression is handed to
 * JSChangeUtil.replaceExpression, and JavaScript visitors get visitJSExpression.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the expressions that keep no stub.
 */
public class JSExpressionImpl extends JSElementImpl implements JSExpression {
  public JSExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  public JSExpression replace(final JSExpression newExpr) {
    // This overload takes an expression and hands the work to JSChangeUtil; the PsiElement replace
    // inherited from JSElementImpl is a separate path.
    return JSChangeUtil.replaceExpression(this, newExpr);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSExpression(this);
    }
    else {
      // Visitors that are not JavaScript visitors get the generic callback.
      visitor.visitElement(this);
    }
  }
}
