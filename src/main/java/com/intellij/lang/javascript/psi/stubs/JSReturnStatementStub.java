package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSReturnStatement;

/**
 * Stub of a return statement whose value is kept for type evaluation.
 */
public interface JSReturnStatementStub extends JSStubElement<JSReturnStatement> {
}
