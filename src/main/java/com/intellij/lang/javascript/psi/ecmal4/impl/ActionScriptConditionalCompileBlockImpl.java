/*
 * Statement node for an ActionScript conditional-compilation block that acts as a block statement,
 * delegating both statement queries to static helpers of JSBlockStatementImpl on its own children.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.impl.JSBlockStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSStatementImpl;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class ActionScriptConditionalCompileBlockImpl extends JSStatementImpl implements JSBlockStatement {
  public ActionScriptConditionalCompileBlockImpl(final IElementType type) {
    super(type);
  }

  @NotNull
  public JSStatement[] getStatements() {
    return JSBlockStatementImpl.getStatements(this);
  }

  @Override
  @NotNull
  public JSSourceElement[] getStatementListItems() {
    // getInnerStatements is used here, so these items may include source elements that are not
    // statements.
    return JSBlockStatementImpl.getInnerStatements(this);
  }
}
