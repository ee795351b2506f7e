package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.psi.stubs.NamedStub;

/**
 * Stub of an ActionScript metadata attribute; it keeps the attribute name.
 */
public interface JSAttributeStub extends JSStubElement<JSAttribute>, NamedStub<JSAttribute> {
}
