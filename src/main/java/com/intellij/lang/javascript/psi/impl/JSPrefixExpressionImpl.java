/*
 * Finds the operator and the operand of a prefix expression among its AST children. The operator
 * is the first child whose type is in SIGNS, and the operand is the first expression child.
 * getOperationSign is derived from getOperationNode, so the two always agree.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A prefix expression: an operator (or a keyword such as typeof or delete) and its operand.
 */
public class JSPrefixExpressionImpl extends JSExpressionImpl implements JSPrefixExpression {
  /**
   * The keyword operators are added to the operator tokens so that, for example, "typeof x"
   * reports TYPEOF_KEYWORD as its sign, and "await p" reports AWAIT_KEYWORD.
   */
  private static final TokenSet SIGNS = TokenSet.orSet(JSExtendedLanguagesTokenSetProvider.OPERATIONS, TokenSet.create(
    JSTokenTypes.TYPEOF_KEYWORD, JSTokenTypes.VOID_KEYWORD, JSTokenTypes.DELETE_KEYWORD, JSTokenTypes.AWAIT_KEYWORD));

  public JSPrefixExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getExpression() {
    // The operand is the first expression child: for "-x" it is x, and it is null when the operand
    // is missing.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public IElementType getOperationSign() {
    final ASTNode node = getOperationNode();
    // The result is null when no child's type is in SIGNS.
    return node != null ? node.getElementType() : null;
  }

  @Override
  @Nullable
  public ASTNode getOperationNode() {
    return getNode().findChildByType(SIGNS);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSPrefixExpression(this);
    }
    else {
      // Visitors of any other kind get only the generic element callback.
      visitor.visitElement(this);
    }
  }
}
