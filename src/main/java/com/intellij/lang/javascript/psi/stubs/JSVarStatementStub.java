package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSVarStatement;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a var, let or const statement.
 */
public interface JSVarStatementStub extends JSStubElement<JSVarStatement> {
  /**
   * The keyword that declares the statement; null when none is recorded.
   */
  @Nullable
  JSVarStatement.VarKeyword getVarKeyword();
}
