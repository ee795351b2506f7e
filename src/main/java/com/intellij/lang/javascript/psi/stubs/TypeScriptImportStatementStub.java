package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;

/**
 * Stub of an import-equals declaration.
 */
public interface TypeScriptImportStatementStub extends JSQualifiedStub<TypeScriptImportStatement> {
}
