/*
 * Represents a JavaScript `{ ... }` block as a lazily parsed PSI element built from a text buffer.
 * The query methods read the block's direct children and return them as statements or source
 * elements. Adding a statement places it just before the closing brace and reformats it. Other add
 * and replace calls go to JSChangeUtil or JSElementImpl. The language is worked out once by
 * DialectDetector and kept in a field.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class JSBlockStatementImpl extends LazyParseablePsiElement implements JSBlockStatement {
  public JSBlockStatementImpl(final CharSequence buffer) {
    super(JSElementTypes.BLOCK_STATEMENT, buffer);
  }

  @Override
  @NotNull
  public JSStatement[] getStatements() {
    // Only children whose node type is in the STATEMENTS token set are returned, so braces,
    // whitespace and comments are left out.
    return getStatements(this);
  }

  @Override
  @NotNull
  public JSSourceElement[] getStatementListItems() {
    // Unlike getStatements, this matches children by PSI class (JSSourceElement), not by token
    // set.
    return getInnerStatements(this);
  }

  @NotNull
  public static JSSourceElement[] getInnerStatements(JSBlockStatement blockStatement) {
    return getInnerStatements((PsiElement)blockStatement);
  }

  @NotNull
  public static JSSourceElement[] getInnerStatements(PsiElement blockStatement) {
    JSSourceElement[] children = PsiTreeUtil.getChildrenOfType(blockStatement, JSSourceElement.class);
    // getChildrenOfType gives null when no child matches, so an empty block returns the shared
    // empty array and callers never see null.
    if (children == null) children = JSSourceElement.EMPTY_ARRAY;
    return children;
  }

  public static JSStatement[] getStatements(JSBlockStatement blockStatement) {
    // Each matched node's PSI is cast to JSStatement, so every type in STATEMENTS must produce a
    // JSStatement. The result keeps the children's source order.
    final ASTNode[] nodes = blockStatement.getNode().getChildren(JSExtendedLanguagesTokenSetProvider.STATEMENTS);
    final JSStatement[] statements = new JSStatement[nodes.length];
    for(int i = 0; i < statements.length; i++) {
      statements[i] = (JSStatement) nodes[i].getPsi();
    }
    return statements;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JS-aware visitors get the specific visitJSBlock callback, and all other visitors fall back
    // to the generic visitElement.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSBlock(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    if (element instanceof JSStatement) {
      // The statement goes after the node just before '}', which is at the end of the block inside
      // the braces. For example, in "{ a(); }" it lands after the whitespace that follows "a();".
      final ASTNode rbrace = getNode().findChildByType(JSTokenTypes.RBRACE);
      // An incomplete block with no closing brace, or an element that is not a statement, falls
      // through to the plain add.
      if (rbrace != null) {
        final PsiElement result = super.addAfter(element, rbrace.getTreePrev().getPsi());
        // Reformatting the inserted node makes its indentation and line breaks follow the project
        // code style.
        CodeStyleManager.getInstance(getProject()).reformatNewlyAddedElement(getNode(), result.getNode());
        return result;
      }
    }
    return super.add(element);
  }

  @Override
  public JSStatement addStatementBefore(final JSStatement toAdd) throws IncorrectOperationException {
    // The new statement becomes a sibling of this block inside its parent, not a child of the
    // block. addBefore, by contrast, inserts inside the block.
    return (JSStatement)JSChangeUtil.doAddBefore(getParent(), toAdd, this);
  }

  @Override
  public JSStatement addStatementAfter(final JSStatement toAdd) throws IncorrectOperationException {
    return (JSStatement)JSChangeUtil.doAddAfter(getParent(), toAdd, this);
  }

  @Override
  public JSStatement replace(final JSStatement with) {
    return JSChangeUtil.replaceStatement(this, with);
  }

  /**
   * Null until getLanguage is first called, then reused. No shown code resets it.
   */
  private Language myLanguage;

  @NotNull
  @Override
  public Language getLanguage() {
    if (myLanguage == null) myLanguage = DialectDetector.calculateJSLanguage(this);
    return myLanguage;
  }

  @Override
  public PsiElement addBefore(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    // Inserts inside this block relative to the anchor, with this block as the container.
    return JSChangeUtil.doAddBefore(this, element, anchor);
  }

  @Override
  public PsiElement addAfter(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    return JSChangeUtil.doAddAfter(this, element, anchor);
  }

  @Override
  public PsiElement replace(@NotNull final PsiElement newElement) throws IncorrectOperationException {
    // Replacement is done through the parent rather than by editing this element's own children.
    return JSElementImpl.replaceInParent(this, newElement);
  }

  @Override
  public String toString() {
    return "JSBlockStatement";
  }
}
