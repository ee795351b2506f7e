package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;

/**
 * Stub of an "export as namespace" declaration.
 */
public interface TypeScriptGlobalModuleExportDeclarationStub extends JSQualifiedStub<TypeScriptGlobalModuleExportDeclaration> {
}
