package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;

/**
 * Stub of an assignment; its definition on the left is kept as a child stub.
 */
public interface JSAssignmentExpressionStub extends JSStubElement<JSAssignmentExpression> {
}
