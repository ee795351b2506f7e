/*
 * A return statement that exits its function, can be backed by a stub, and carries an optional
 * returned expression.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSReturnStatementStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSReturnStatement extends JSStatement, JSFunctionExitPoint, StubBasedPsiElement<JSReturnStatementStub> {
  @Nullable
  JSExpression getExpression();
}
