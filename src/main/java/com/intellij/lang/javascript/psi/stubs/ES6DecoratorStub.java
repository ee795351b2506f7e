/*
 * Exposes the name stored for a decorator, next to the indexing data its stub carries.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a decorator.
 */
public interface ES6DecoratorStub extends JSImplicitElementProviderStub<ES6Decorator> {
  /**
   * Null when the stub holds no name.
   */
  @Nullable
  String getDecoratorName();
}
