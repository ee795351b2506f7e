package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;

/**
 * Stub of an extends or implements list; its entries are child stubs.
 */
public interface JSReferenceListStub<T extends JSReferenceList> extends JSStubElement<T> {
}
