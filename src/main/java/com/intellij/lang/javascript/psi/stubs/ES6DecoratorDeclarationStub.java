package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;

/**
 * Stub of a decorator declaration.
 */
public interface ES6DecoratorDeclarationStub extends JSFunctionStub<ES6DecoratorDeclaration> {
}
