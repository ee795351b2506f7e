/*
 * Finds the parts of an if statement among its children by type. The first expression is the
 * condition, the first statement is the then branch, and the first statement after the else
 * keyword is the else branch. accept sends JavaScript visitors to visitJSIfStatement and any other
 * visitor to visitElement.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An if statement: a condition in parentheses, the then branch and an optional else branch.
 */
public class JSIfStatementImpl extends JSStatementImpl implements JSIfStatement {
  public JSIfStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getCondition() {
    // Takes the first expression child; null when the parser produced no condition.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSStatement getThen() {
    // Takes the first statement child, which precedes any else keyword; null when the then branch
    // is absent.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS);
    return node != null ? (JSStatement)node.getPsi() : null;
  }

  /**
   * The statement after the else keyword; null when there is no else branch.
   */
  @Override
  @Nullable
  public JSStatement getElse() {
    final ASTNode elseKeyword = getNode().findChildByType(JSTokenTypes.ELSE_KEYWORD);
    if (elseKeyword == null) return null;
    // The search starts at the else keyword, so the then branch before it is skipped. An else with
    // no statement after it gives null.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS, elseKeyword);
    return node != null ? (JSStatement)node.getPsi() : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSIfStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
