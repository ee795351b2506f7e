/*
 * Exposes the arguments of an argument list as its expression children in written order, and keeps
 * commas between them when an expression is inserted. add puts a new expression after the last
 * argument through addAfter, which adds the comma between the new argument and its anchor;
 * anything else, or any element into an empty list, goes after the first child.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

/**
 * The parenthesized arguments of a call or a new expression.
 */
public class JSArgumentListImpl extends JSElementImpl implements JSArgumentList {
  public JSArgumentListImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @NotNull
  public JSExpression[] getArguments() {
    // Only children whose type is in the expression set are taken, and each one's element is cast
    // to JSExpression, so every such node must have an expression element.
    final ASTNode[] nodes = getArguments(getNode());
    final JSExpression[] arguments = new JSExpression[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      arguments[i] = (JSExpression)nodes[i].getPsi();
    }
    return arguments;
  }

  /**
   * The argument nodes of an argument list node, for callers that work on the tree.
   */
  @NotNull
  public static ASTNode[] getArguments(@NotNull final ASTNode argumentList) {
    return argumentList.getChildren(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
  }

  /**
   * Adding an argument puts a comma between it and its neighbours.
   */
  @Override
  public PsiElement add(@NotNull final PsiElement element) throws IncorrectOperationException {
    final JSExpression[] arguments = getArguments();
    if (element instanceof JSExpression && arguments.length > 0) {
      return addAfter(element, arguments[arguments.length - 1]);
    }
    // The comma step in addAfter runs only when the anchor is an expression, so this path adds no
    // comma.
    return addAfter(element, getFirstChild());
  }

  @Override
  public PsiElement addAfter(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    // The comma is handled only between two expressions; super.addAfter inserts first, and the
    // comma step then works on the inserted element it returns, not on the element passed in.
    if (element instanceof JSExpression && anchor instanceof JSExpression) {
      final PsiElement added = super.addAfter(element, anchor);
      JSChangeUtil.addCommaIfNeeded(added, anchor);
      return added;
    }
    return super.addAfter(element, anchor);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSArgumentList(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
