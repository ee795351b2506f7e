/*
 * Reads a switch statement's tested expression and case clauses from its direct AST children. Name
 * lookup from inside the switch goes through processDeclarations, which feeds the items of every
 * clause's statement list to the scope processor. Each item offers its declarations, and the walk
 * stops as soon as the processor reports that it is done.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A switch statement: the tested expression and the case clauses.
 */
public class JSSwitchStatementImpl extends JSStatementImpl implements JSSwitchStatement {
  public JSSwitchStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getSwitchExpression() {
    // Only direct children are searched, and the first one whose type is an expression type is
    // taken; this is null when no direct child is an expression.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @NotNull
  public JSCaseClause[] getCaseClauses() {
    // The clauses come back in source order, and the array is empty when the switch has no clause.
    final ASTNode[] nodes = getNode().getChildren(TokenSet.create(JSElementTypes.CASE_CLAUSE));
    final JSCaseClause[] clauses = new JSCaseClause[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      clauses[i] = (JSCaseClause)nodes[i].getPsi();
    }
    return clauses;
  }

  /**
   * All clauses share one block scope, so a name declared in one clause is visible in the others.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // When no lastParent is given, no clause declaration is offered and the search continues
    // outward.
    if (lastParent == null) return true;
    for (JSCaseClause clause : getCaseClauses()) {
      for (JSSourceElement element : clause.getStatementListItems()) {
        if (element == lastParent) continue;
        // Passing null as lastParent makes each item offer all of its declarations. For example,
        // in case 1: let a = 1; break; case 2: a; the let statement in the first clause offers a.
        // A false result means the processor is finished, so both loops stop at once.
        if (!element.processDeclarations(processor, state, null, place)) return false;
      }
    }
    return true;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Visitors with a switch-specific method get visitJSSwitchStatement; any other visitor sees a
    // plain element.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSSwitchStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
