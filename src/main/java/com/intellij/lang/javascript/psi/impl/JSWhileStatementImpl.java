/*
 * Gives a while loop's tree node typed access to its condition and body, and sends JavaScript
 * visitors to their while-specific visit method.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSWhileStatement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A while loop: the condition in parentheses and the body.
 */
public class JSWhileStatementImpl extends JSStatementImpl implements JSWhileStatement {
  public JSWhileStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getCondition() {
    // Takes the first child whose type is in the expression set, so the result is null when the
    // loop has no condition yet, e.g. a bare while ().
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSStatement getBody() {
    // The body is the first child of a statement type; it is null while the loop has no body, so
    // callers must check it.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS);
    return node != null ? (JSStatement)node.getPsi() : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Visitors that know JavaScript elements get the while-specific callback; any other visitor
    // gets the generic visitElement.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSWhileStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
