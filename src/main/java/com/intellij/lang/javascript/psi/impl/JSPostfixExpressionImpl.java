/*
 * Represents a JavaScript postfix expression, finding its operand and its operator token by
 * searching the node's children for the first match in the expression and operation token sets.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPostfixExpressionImpl extends JSExpressionImpl implements JSPostfixExpression {

  public JSPostfixExpressionImpl(IElementType elementType) {
    super(elementType);
  }

  @Override
  public JSExpression getExpression() {
    ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    // Null when no expression child is found.
    return node != null ? ((JSExpression) node.getPsi()) : null;
  }

  @Override
  @Nullable
  public ASTNode getOperationNode() {
    // Null when no child is in the operation token set.
    return getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.OPERATIONS);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript visitors get the postfix-specific callback; any other visitor gets visitElement.
    if (visitor instanceof JSElementVisitor) ((JSElementVisitor)visitor).visitJSPostfixExpression(this);
    else visitor.visitElement(this);
  }
}
