/*
 * Represents a parenthesized JavaScript expression and gives access to the expression it wraps.
 * The static getInnerExpression works on a bare AST node and returns the first child whose type is
 * in the expression set, and the instance method turns that node into its PSI element.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSParenthesizedExpressionImpl extends JSExpressionImpl implements JSParenthesizedExpression{

  public JSParenthesizedExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  public JSExpression getInnerExpression() {
    final ASTNode node = getInnerExpression(getNode());
    // Returns null when the parentheses contain no expression child.
    return node != null ? ((JSExpression) node.getPsi()) : null;
  }

  public static ASTNode getInnerExpression(@NotNull final ASTNode parenthesizedExpression) {
    return parenthesizedExpression.findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Sends JavaScript visitors to their specific callback and any other visitor to the generic
    // visitElement.
    if (visitor instanceof JSElementVisitor) ((JSElementVisitor)visitor).visitJSParenthesizedExpression(this);
    else visitor.visitElement(this);
  }
}
