/*
 * Node for a yield expression that exposes its optional operand and reports whether it is the
 * delegating `yield*` form, detected by a `*` token among its direct children.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSYieldExpressionImpl extends JSExpressionImpl implements JSYieldExpression {
  public JSYieldExpressionImpl(IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getExpression() {
    // Null for a bare `yield` with no operand.
    final ASTNode expressionNode = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return expressionNode != null ? (JSExpression) expressionNode.getPsi() : null;
  }

  @Override
  public boolean isIterable() {
    // Only a direct MULT child counts, such as the `*` in `yield* gen()`. A `*` nested inside the
    // operand is not a direct child, so `yield a * b` reports false.
    return getNode().findChildByType(JSTokenTypes.MULT) != null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Non-JS visitors fall back to the generic visitElement.
    if (visitor instanceof JSElementVisitor) ((JSElementVisitor)visitor).visitJSYieldExpression(this);
    else visitor.visitElement(this);
  }
}
