package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptNamedGenericArgumentType;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a type argument given by name.
 */
public interface TypeScriptNamedGenericArgumentTypeStub extends JSStubElement<TypeScriptNamedGenericArgumentType> {
  /**
   * Name the argument is given for; null when not recorded.
   */
  @Nullable
  String getGenericName();
}
