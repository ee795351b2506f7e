/*
 * Gives the JavaScript tree elements built on this class their shared behavior: visitor dispatch,
 * a language worked out per element, insertion of children through JSChangeUtil, replacement by a
 * direct swap in the parent's tree, and a short debug name.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the JavaScript nodes that are their own element and never keep a stub. Visitors get
 * visitJSElement unless a subclass dispatches to a more specific method.
 */
public class JSElementImpl extends CompositePsiElement implements JSElement {
  public JSElementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSElement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public Language getLanguage() {
    // The language is not stored; DialectDetector works it out from this element on each call.
    return DialectDetector.calculateJSLanguage(this);
  }

  @Override
  public PsiElement addBefore(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    // Insertion is handed to JSChangeUtil, the same helper the file base class uses, so elements
    // and files add children the same way.
    return JSChangeUtil.doAddBefore(this, element, anchor);
  }

  @Override
  public PsiElement addAfter(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    return JSChangeUtil.doAddAfter(this, element, anchor);
  }

  @Override
  public PsiElement replace(@NotNull final PsiElement newElement) throws IncorrectOperationException {
    // Goes through the static helper so that other elements can be replaced by the same swap.
    return replaceInParent(this, newElement);
  }

  /**
   * Puts a copy of the new element in place of the element and returns the copy.
   */
  public static PsiElement replaceInParent(@NotNull final PsiElement element, @NotNull final PsiElement newElement)
    throws IncorrectOperationException {
    final ASTNode node = element.getNode();
    final ASTNode parent = node.getTreeParent();
    // The swap is made on the parent, so a root node cannot be replaced and the call fails with
    // IncorrectOperationException.
    if (parent == null) throw new IncorrectOperationException("Cannot replace an element without a parent: " + element);
    // A copy of the new node is inserted, so the caller must go on with the returned element, not
    // with newElement.
    final ASTNode newNode = newElement.getNode().copyElement();
    parent.replaceChild(node, newNode);
    return newNode.getPsi();
  }

  @Override
  public String toString() {
    final String name = getClass().getSimpleName();
    // Strips an Impl suffix, e.g. JSDoWhileStatementImpl prints as JSDoWhileStatement; any other
    // name is kept as it is.
    return name.endsWith("Impl") ? name.substring(0, name.length() - "Impl".length()) : name;
  }
}
