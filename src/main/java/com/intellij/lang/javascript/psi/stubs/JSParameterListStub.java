package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSParameterList;

/**
 * Stub of a parameter list.
 */
public interface JSParameterListStub extends JSStubElement<JSParameterList> {
}
