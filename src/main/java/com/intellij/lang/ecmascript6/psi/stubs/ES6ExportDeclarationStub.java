/*
 * Exposes what the stub tree keeps for an export declaration, so callers can read it without
 * loading the file's syntax tree.
 */
package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

/**
 * Stub of an export declaration.
 */
public interface ES6ExportDeclarationStub extends JSStubElement<ES6ExportDeclaration> {
  boolean isExportAll();
}
