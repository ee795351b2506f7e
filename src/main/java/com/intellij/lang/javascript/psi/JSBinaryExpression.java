/*
 * A binary expression: two operands and its operator, given both as an element type and as a node,
 * each of which may be null.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

public interface JSBinaryExpression extends JSExpression {
  @Nullable
  JSExpression getLOperand();

  @Nullable
  JSExpression getROperand();

  @Nullable
  IElementType getOperationSign();

  @Nullable
  ASTNode getOperationNode();
}
