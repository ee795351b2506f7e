/*
 * A generic argument given by name, built from a stub, with the name and the type it receives,
 * both nullable.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptNamedGenericArgumentTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptNamedGenericArgumentType extends TypeScriptType, StubBasedPsiElement<TypeScriptNamedGenericArgumentTypeStub> {
  @Nullable
  String getGenericName();

  @Nullable
  TypeScriptType getTypeValue();
}
