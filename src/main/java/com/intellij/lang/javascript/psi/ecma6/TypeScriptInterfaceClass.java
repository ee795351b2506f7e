/*
 * Shares the members of TypeScript classes and interfaces: type parameters, whether a call
 * signature is present, and lookup of functions by name and kind.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class or an interface of TypeScript.
 */
public interface TypeScriptInterfaceClass<T extends StubElement> extends JSClass<T>, TypeScriptTypeParameterListOwner {
  /**
   * Whether the type declares a call signature.
   */
  boolean hasCallSignature();

  /**
   * Narrows the lookup result to TypeScript functions and never returns null; either argument may
   * be null.
   */
  @Override
  @NotNull
  TypeScriptFunction[] findFunctionsByNameAndKind(@Nullable String name, @Nullable JSFunction.FunctionKind kind);
}
