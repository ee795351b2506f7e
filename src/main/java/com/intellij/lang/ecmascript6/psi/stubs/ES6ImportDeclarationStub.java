package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

/**
 * Stub of an import declaration.
 */
public interface ES6ImportDeclarationStub extends JSStubElement<ES6ImportDeclaration> {
}
