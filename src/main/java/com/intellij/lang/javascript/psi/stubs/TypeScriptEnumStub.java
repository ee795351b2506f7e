package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;

/**
 * Stub of an enum.
 */
public interface TypeScriptEnumStub extends JSClassStub<TypeScriptEnum> {
}
