/*
 * Represents a JavaScript continue statement and works out which statement it continues. An
 * unlabelled continue targets the nearest enclosing loop, while a labelled one resolves its label
 * reference; visitor dispatch follows the usual split between JavaScript-aware and generic
 * visitors.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSContinueStatementImpl extends JSStatementWithLabelReferenceImpl implements JSContinueStatement{
  public JSContinueStatementImpl(IElementType elementType) {
    super(elementType);
  }

  @Override
  public JSStatement getStatementToContinue() {
    final String name = getLabel();
    // With no label, the target is the closest loop statement above this node, or null when the
    // statement sits outside every loop.
    if (name  == null) {
      return PsiTreeUtil.getParentOfType(this, JSLoopStatement.class);
    }

    // A labelled continue resolves its first reference and casts the result to a statement; a null
    // resolve result passes through the cast as null.
    final PsiReference reference = getReferences()[0];
    return (JSStatement)reference.resolve();
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSContinueStatement(this);
    } else {
      visitor.visitElement(this);
    }
  }
}
