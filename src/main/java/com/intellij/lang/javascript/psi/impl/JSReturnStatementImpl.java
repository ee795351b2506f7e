/*
 * Implements the return statement node, built either from the syntax tree or from a stub. Its
 * expression is found as a child of the expression element types, and a static helper gives the
 * same lookup to callers that hold only the syntax node.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.stubs.JSReturnStatementStub;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class JSReturnStatementImpl extends JSStubbedStatementImpl<JSReturnStatementStub> implements JSReturnStatement {
  public JSReturnStatementImpl(ASTNode node) {
    super(node);
  }

  /**
   * Stub-backed form, created with the return-statement stub element type.
   */
  public JSReturnStatementImpl(final JSReturnStatementStub stub) {
    super(stub, JSStubElementTypes.RETURN_STATEMENT);
  }

  @Override
  public JSExpression getExpression() {
    final ASTNode node = getExpressionNode(getNode());
    // A return with no expression yields null.
    return node != null ? (JSExpression) node.getPsi() : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSReturnStatement(this);
    } else {
      visitor.visitElement(this);
    }
  }

  /**
   * Takes the node of the return statement itself and returns its expression child, or null when
   * there is none.
   */
  public static ASTNode getExpressionNode(@NotNull final ASTNode returnStatementNode) {
    return returnStatementNode.findChildByType(JSElementTypes.EXPRESSIONS);
  }
}
