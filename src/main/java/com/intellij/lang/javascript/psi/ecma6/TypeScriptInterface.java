/*
 * A TypeScript interface, a class-like type that exists only at compile time.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptInterface extends TypeScriptInterfaceClass<TypeScriptInterfaceStub>, TypeScriptCompileTimeType {
  /**
   * The body holding the members, or null.
   */
  @Nullable
  TypeScriptObjectType getBody();
}
