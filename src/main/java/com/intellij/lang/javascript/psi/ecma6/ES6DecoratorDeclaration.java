package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorDeclarationStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A function declared as a decorator.
 */
public interface ES6DecoratorDeclaration extends JSFunction, StubBasedPsiElement<ES6DecoratorDeclarationStub> {
  @NotNull
  ES6Decorator[] getDecorators();
}
