/*
 * A statement node with no parts of its own; it only routes JavaScript visitors to
 * visitJSEmptyStatement.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmptyStatement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * A lone semicolon used as a statement.
 */
public class JSEmptyStatementImpl extends JSStatementImpl implements JSEmptyStatement {
  public JSEmptyStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSEmptyStatement(this);
    }
    else {
      // Visitors that are not JavaScript visitors get the generic visitElement callback.
      visitor.visitElement(this);
    }
  }
}
