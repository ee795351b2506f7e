/*
 * Finds the parts of a binary expression by scanning its direct children: the operator is the
 * first child in the operation set, the left operand the first expression child before it, and the
 * right operand the first expression child after it. The finders are static and take a node, so
 * JSAssignmentExpressionImpl picks its operands by the same rules.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A binary expression: the left operand, the operator and the right operand.
 */
public class JSBinaryExpressionImpl extends JSExpressionImpl implements JSBinaryExpression {
  public JSBinaryExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getLOperand() {
    final ASTNode node = getLOperandNode(getNode());
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSExpression getROperand() {
    final ASTNode node = getROperandNode(getNode());
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public IElementType getOperationSign() {
    final ASTNode node = getOperationNode();
    return node != null ? node.getElementType() : null;
  }

  @Override
  @Nullable
  public ASTNode getOperationNode() {
    return getOperationSignNode(getNode());
  }

  /**
   * The first operand; with a missing left operand the expression before the operator is absent,
   * and null is returned.
   */
  @Nullable
  public static ASTNode getLOperandNode(@NotNull final ASTNode binaryExpression) {
    final ASTNode node = binaryExpression.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    final ASTNode sign = getOperationSignNode(binaryExpression);
    // For "+ b", with the left side missing, the first expression is b, which starts after the
    // sign, so null is returned rather than b; with no sign at all the first expression is
    // returned.
    if (node == null || sign != null && node.getStartOffset() > sign.getStartOffset()) return null;
    return node;
  }

  /**
   * The operand after the operator.
   */
  @Nullable
  public static ASTNode getROperandNode(@NotNull final ASTNode binaryExpression) {
    final ASTNode sign = getOperationSignNode(binaryExpression);
    if (sign == null) return null;
    // The search starts at the sign, so an expression before it is never returned; with no sign
    // there is no right operand.
    return binaryExpression.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS, sign);
  }

  @Nullable
  public static ASTNode getOperationSignNode(@NotNull final ASTNode binaryExpression) {
    // Only direct children are searched, so an operator inside a nested operand is not found here.
    return binaryExpression.findChildByType(JSExtendedLanguagesTokenSetProvider.OPERATIONS);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSBinaryExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
