/*
 * Walks the names a declaration introduces by double dispatch. Each override below for a
 * declaration or pattern node hands the node to visitDeclaringChildren, which accepts this visitor
 * on every direct AST child whose element type is in VAR_AND_CONTAINERS. A nested pattern
 * therefore reaches its own override, and descent continues down to the variables and parameters.
 * The token set alone decides which children are entered, since descent goes by AST children, not
 * PSI children.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the variables and parameters declared by a declaration, going into destructuring
 * patterns: for var {a, b: [c]} = x it visits a and c. Override visitJSVariable and
 * visitJSParameter to get them.
 */
public abstract class JSDestructuringVisitor extends JSElementVisitor {
  /**
   * The children of a declaration that declare names: variables, parameters and destructuring
   * patterns and their parts.
   */
  public static final TokenSet VAR_AND_CONTAINERS = TokenSet.orSet(
    JSExtendedLanguagesTokenSetProvider.VARIABLES,
    JSExtendedLanguagesTokenSetProvider.PARAMETERS,
    JSExtendedLanguagesTokenSetProvider.DESTRUCTURING_ELEMENTS,
    JSElementTypes.DESTRUCTURING_CONTAINERS,
    JSStubElementTypes.DESTRUCTURING_PROPERTIES,
    TokenSet.create(JSStubElementTypes.DESTRUCTURING_ARRAY_REST)
  );

  /**
   * A parameter list is entered the same way as a var statement, so the names inside destructured
   * parameters ({a, b}) are visited too.
   */
  @Override
  public void visitJSParameterList(@NotNull JSParameterList node) {
    visitDeclaringChildren(node);
  }

  @Override
  public void visitJSVarStatement(@NotNull JSVarStatement node) {
    visitDeclaringChildren(node);
  }

  @Override
  public void visitJSDestructuringElement(@NotNull JSDestructuringElement node) {
    visitDeclaringChildren(node);
  }

  @Override
  public void visitJSDestructuringArray(@NotNull JSDestructuringArray node) {
    visitDeclaringChildren(node);
  }

  @Override
  public void visitJSDestructuringObject(@NotNull JSDestructuringObject node) {
    visitDeclaringChildren(node);
  }

  @Override
  public void visitJSDestructuringProperty(@NotNull JSDestructuringProperty node) {
    visitDeclaringChildren(node);
  }

  @Override
  public void visitJSDestructuringArrayRestElement(@NotNull JSDestructuringArrayRestElement node) {
    visitDeclaringChildren(node);
  }

  /**
   * A subclass that overrides one of the visit methods above without calling this stops the walk
   * below that node.
   */
  protected void visitDeclaringChildren(@NotNull PsiElement element) {
    ASTNode node = element.getNode();
    // An element with no AST node offers no children, so nothing below it is visited.
    if (node == null) return;
    // Children whose element type is not in the set, such as punctuation tokens, are skipped
    // entirely along with everything beneath them.
    for (ASTNode child : node.getChildren(VAR_AND_CONTAINERS)) {
      child.getPsi().accept(this);
    }
  }
}
