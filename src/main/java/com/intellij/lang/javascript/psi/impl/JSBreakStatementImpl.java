/*
 * Finds the statement a break leaves: without a label the nearest enclosing loop or switch, with a
 * label the statement its first reference resolves to.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A break statement; the target is the enclosing loop or switch, or the statement with the label.
 */
public class JSBreakStatementImpl extends JSStatementWithLabelReferenceImpl implements JSBreakStatement {
  public JSBreakStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSStatement getStatementToBreak() {
    final String label = getLabel();
    if (label == null) {
      // The nearest ancestor of either class wins; a break outside every loop and switch gets
      // null.
      return PsiTreeUtil.getParentOfType(this, JSLoopStatement.class, JSSwitchStatement.class);
    }
    final PsiReference[] references = getReferences();
    // Only the first reference is resolved; no reference, an unresolved one, or a target that is
    // not a statement all give null.
    final PsiElement target = references.length > 0 ? references[0].resolve() : null;
    return target instanceof JSStatement ? (JSStatement)target : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSBreakStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
