package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/**
 * Stub of a class, an interface or another class-like declaration.
 */
public interface JSClassStub<T extends JSClass> extends JSQualifiedStub<T> {
}
