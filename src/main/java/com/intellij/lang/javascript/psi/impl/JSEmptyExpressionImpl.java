package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.stubs.impl.JSEmptyExpressionStubImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * A missing expression, e.g. a hole of an array pattern; it is stubbed inside stubbed patterns
so the positions of the other elements are kept.
 */
public class JSEmptyExpressionImpl extends JSStubElementImpl<JSEmptyExpressionStubImpl> implements JSEmptyExpression {
  public JSEmptyExpressionImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSEmptyExpressionImpl(@NotNull final JSEmptyExpressionStubImpl stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public JSExpression replace(final JSExpression newExpr) {
    // Filling the hole goes through the same expression replacement as other expressions.
    return JSChangeUtil.replaceExpression(this, newExpr);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Visitors get visitJSExpression; no more specific method is called for an empty expression.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
