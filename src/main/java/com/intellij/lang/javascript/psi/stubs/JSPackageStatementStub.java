package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;

/**
 * Stub of an ActionScript package statement.
 */
public interface JSPackageStatementStub extends JSQualifiedStub<JSPackageStatement> {
}
