/*
 * Wraps an expression as a statement: getExpression finds the first direct child in the expression
 * token set, and declaration lookup is handed to that expression, so the statement adds nothing of
 * its own to a scope.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An expression used as a statement.
 */
public class JSExpressionStatementImpl extends JSStatementImpl implements JSExpressionStatement {
  public JSExpressionStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getExpression() {
    // The first direct child in the expression token set is taken; null when the statement holds
    // none.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  /**
   * A declaration made in the expression, such as an assignment to a new name, is visible to the
   * statements around it.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    final JSExpression expression = getExpression();
    // True means keep searching: it is returned when there is no expression, or when the lookup
    // came from inside the expression, which has answered already; otherwise the expression's own
    // answer is returned, and false stops the whole search.
    return expression == null || expression == lastParent || expression.processDeclarations(processor, state, null, place);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSExpressionStatement(this);
    }
    else {
      // Visitors that are not JavaScript visitors get the generic callback.
      visitor.visitElement(this);
    }
  }
}
