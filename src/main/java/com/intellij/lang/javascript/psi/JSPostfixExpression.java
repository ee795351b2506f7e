/*
 * A postfix expression whose operator is exposed both as an AST node and as that node's element
 * type.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

public interface JSPostfixExpression extends JSExpression {
  @Nullable
  JSExpression getExpression();

  @Nullable
  default IElementType getOperationSign() {
    final ASTNode operationNode = getOperationNode();
    // Null when the operator node is missing.
    return operationNode != null ? operationNode.getElementType() : null;
  }

  @Nullable
  ASTNode getOperationNode();
}
