package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;

/**
 * Stub of an interface.
 */
public interface TypeScriptInterfaceStub extends JSClassStub<TypeScriptInterface> {
}
