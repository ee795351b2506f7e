/*
 * Base implementation for statement nodes, covering sibling insertion, replacement and deletion.
 * Each edit is delegated to shared change utilities, and insertions are placed relative to this
 * statement in its parent.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;

public class JSStatementImpl extends JSElementImpl implements JSStatement, JSSuppressionHolder {
  public JSStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  public JSStatement addStatementBefore(final JSStatement newStatement) throws IncorrectOperationException {
    // Inserts the new statement into the parent just before this one and returns the inserted copy
    // as a statement.
    return (JSStatement)JSChangeUtil.doAddBefore(getParent(), newStatement, this);
  }

  public JSStatement addStatementAfter(final JSStatement newStatement) throws IncorrectOperationException {
    return (JSStatement)JSChangeUtil.doAddAfter(getParent(), newStatement, this);
  }

  @Override
  public JSStatement replace(JSStatement newStatement) {
    return JSChangeUtil.replaceStatement(this, newStatement);
  }

  @Override
  public void delete() throws IncorrectOperationException {
    // Removal goes through the shared tree-deletion helper rather than the default delete.
    JSPsiImplUtils.deleteFromTree(this);
  }
}
