package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;

/**
 * Stub of a TypeScript class.
 */
public interface TypeScriptClassStub extends JSClassStub<TypeScriptClass> {
}
