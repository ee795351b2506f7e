package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;

/**
 * Stub of the module a file forms on its own.
 */
public interface TypeScriptImplicitModuleStub extends JSQualifiedStub<TypeScriptImplicitModule> {
}
