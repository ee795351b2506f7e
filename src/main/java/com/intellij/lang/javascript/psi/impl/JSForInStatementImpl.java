/*
 * Finds each part of the loop by scanning the direct child nodes in order. The in or of keyword
 * separates the variable from the collection, and the closing parenthesis separates the head from
 * the body. getCondition reports the collection. processDeclarations makes the loop variable
 * visible only to lookups that come from inside the loop.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A for-in or for-of loop (also "for each" and "for await"): a declaration or an expression for the
variable, the collection after "in" or "of", and the body.
 */
public class JSForInStatementImpl extends JSStatementImpl implements JSForInStatement {
  public JSForInStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSVarStatement getVarDeclaration() {
    // Takes the first VAR_STATEMENT child; null when the head holds an expression or nothing.
    final ASTNode node = getNode().findChildByType(JSElementTypes.VAR_STATEMENT);
    return node != null ? (JSVarStatement)node.getPsi() : null;
  }

  /**
   * The expression that receives the values when no variable is declared, as in "for (a.b in c)".
   */
  @Override
  @Nullable
  public JSExpression getVariableExpression() {
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      final IElementType type = child.getElementType();
      // Reaching the keyword before any expression means there is no variable expression.
      // Returning null here keeps the collection after the keyword from being taken.
      if (type == JSTokenTypes.IN_KEYWORD || type == JSTokenTypes.OF_KEYWORD) return null;
      if (JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(type)) return (JSExpression)child.getPsi();
    }
    return null;
  }

  @Override
  @Nullable
  public JSExpression getCollectionExpression() {
    boolean passedKeyword = false;
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      final IElementType type = child.getElementType();
      // Stops at the closing parenthesis, so a head with nothing after in/of gives null instead of
      // a node from the body.
      if (type == JSTokenTypes.RPAR) return null;
      if (type == JSTokenTypes.IN_KEYWORD || type == JSTokenTypes.OF_KEYWORD) {
        // Only expressions after the keyword count. In "for (a.b in c)", a.b is skipped and c is
        // returned.
        passedKeyword = true;
      }
      else if (passedKeyword && JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(type)) {
        return (JSExpression)child.getPsi();
      }
    }
    return null;
  }

  @Override
  public boolean isForEach() {
    // Either "for each" or "for ... of" makes this true; a plain for-in gives false.
    return getNode().findChildByType(TokenSet.create(JSTokenTypes.EACH_KEYWORD, JSTokenTypes.OF_KEYWORD)) != null;
  }

  @Override
  public boolean isForAwait() {
    return getNode().findChildByType(JSTokenTypes.AWAIT_KEYWORD) != null;
  }

  @Override
  @Nullable
  public JSExpression getCondition() {
    // Callers that ask any loop for its condition get the iterated collection.
    return getCollectionExpression();
  }

  @Override
  @Nullable
  public JSStatement getBody() {
    // The body is the first statement after the closing parenthesis, so statements inside the
    // head, such as the var declaration, are not taken.
    boolean passedRParen = false;
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == JSTokenTypes.RPAR) {
        passedRParen = true;
      }
      else if (passedRParen && JSExtendedLanguagesTokenSetProvider.STATEMENTS.contains(child.getElementType())) {
        return (JSStatement)child.getPsi();
      }
    }
    return null;
  }

  /**
   * The loop variable is visible only inside the loop.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // A null lastParent means the lookup does not come from inside the loop. Nothing is added, and
    // true lets the search go on.
    if (lastParent == null) return true;
    final JSVarStatement declaration = getVarDeclaration();
    if (declaration != null) {
      // A declaration takes precedence, and lastParent is passed on to it.
      return declaration.processDeclarations(processor, state, lastParent, place);
    }
    final JSExpression variableExpression = getVariableExpression();
    // Without a declaration, the variable expression contributes its names with lastParent null.
    // With neither, true lets resolution continue.
    return variableExpression == null || variableExpression.processDeclarations(processor, state, null, place);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSForInStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
