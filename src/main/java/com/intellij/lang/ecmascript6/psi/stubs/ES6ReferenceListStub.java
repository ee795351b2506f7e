package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;

/**
 * Stub of the extends or implements list of an ES6 class.
 */
public interface ES6ReferenceListStub extends JSReferenceListStub<ES6ReferenceList> {
}
