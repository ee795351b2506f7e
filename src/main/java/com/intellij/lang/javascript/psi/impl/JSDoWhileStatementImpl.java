/*
 * Finds the parts of a do-while loop by searching direct child nodes by token set rather than by
 * fixed position, so a loop missing a part yields null for that part, and routes visitors to the
 * do-while callback.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A do-while loop: the body first, then the condition after the while keyword.
 */
public class JSDoWhileStatementImpl extends JSStatementImpl implements JSDoWhileStatement {
  public JSDoWhileStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getCondition() {
    final ASTNode whileKeyword = getNode().findChildByType(JSTokenTypes.WHILE_KEYWORD);
    // Without the while keyword there is nothing to anchor the search to, so the condition is
    // null.
    if (whileKeyword == null) return null;
    // The search starts after the keyword, so only an expression that follows while counts as the
    // condition.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS, whileKeyword);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSStatement getBody() {
    // The first direct child in the statement token set is taken as the body; null when the loop
    // has none.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS);
    return node != null ? (JSStatement)node.getPsi() : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSDoWhileStatement(this);
    }
    else {
      // Visitors that are not JavaScript visitors get the generic callback.
      visitor.visitElement(this);
    }
  }
}
