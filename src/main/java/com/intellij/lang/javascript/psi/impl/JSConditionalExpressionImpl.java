/*
 * Reads the three parts of a conditional expression from its child nodes by position. The
 * condition is the first expression child, and the then and else parts are the first expression
 * children found after the question mark and after the colon. A missing separator or operand gives
 * null instead of failing, so incomplete code can still be read.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A conditional expression "condition ? then : else".
 */
public class JSConditionalExpressionImpl extends JSExpressionImpl implements JSConditionalExpression {
  public JSConditionalExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getCondition() {
    // The condition stands before the question mark, so the first expression child of the node is
    // taken.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSExpression getThen() {
    return getExpressionAfter(JSTokenTypes.QUEST);
  }

  @Override
  @Nullable
  public JSExpression getElse() {
    return getExpressionAfter(JSTokenTypes.COLON);
  }

  @Nullable
  private JSExpression getExpressionAfter(@NotNull final IElementType separator) {
    final ASTNode separatorNode = getNode().findChildByType(separator);
    if (separatorNode == null) return null;
    // The search starts at the separator token, so it gives the first expression after it: for a ?
    // b : c, searching from the colon gives c.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS, separatorNode);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSConditionalExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
