package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;

import org.jetbrains.annotations.NotNull;

/**
 * A function declared as a decorator.
 */
public interface ES6DecoratorDeclaration extends JSFunction {
  /**
   * Never null by its annotation, so callers check the length instead of null.
   */
  @NotNull
  ES6Decorator[] getDecorators();
}
