/*
 * Gives statements that may be backed by a stub their statement-level editing and visitor
 * dispatch. Adding a sibling statement hands this statement's parent to the shared change helpers
 * as the container, with this statement as the anchor. Replacing and deleting also go through the
 * shared JavaScript helpers instead of the platform defaults.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the statements that may keep a stub. Insertion and replacement work relative to the
 * parent, so the statement must be in a tree.
 */
public class JSStubbedStatementImpl<T extends StubElement> extends JSStubElementImpl<T> implements JSStatement, JSSuppressionHolder {
  public JSStubbedStatementImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSStubbedStatementImpl(@NotNull final T stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public JSStatement addStatementBefore(final JSStatement toAdd) throws IncorrectOperationException {
    // The helper's result is cast to JSStatement, so a result of any other type throws
    // ClassCastException here; the same holds for addStatementAfter.
    return (JSStatement)JSChangeUtil.doAddBefore(getParent(), toAdd, this);
  }

  @Override
  public JSStatement addStatementAfter(final JSStatement toAdd) throws IncorrectOperationException {
    return (JSStatement)JSChangeUtil.doAddAfter(getParent(), toAdd, this);
  }

  @Override
  public JSStatement replace(final JSStatement newStatement) {
    // This overload takes a JSStatement and goes through replaceStatement; replace(PsiElement),
    // inherited from the base, goes through replaceInParent instead.
    return JSChangeUtil.replaceStatement(this, newStatement);
  }

  @Override
  public void delete() throws IncorrectOperationException {
    JSPsiImplUtils.deleteFromTree(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Dispatching to visitJSStatement rather than the base's visitJSElement lets visitors that
    // handle statements as a whole see the stubbed ones too.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
