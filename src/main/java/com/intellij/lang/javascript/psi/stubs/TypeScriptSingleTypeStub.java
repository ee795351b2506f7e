package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a type reference by name.
 */
public interface TypeScriptSingleTypeStub extends JSStubElement<TypeScriptSingleType> {
  /**
   * Qualified name of the referenced type; null when it has none.
   */
  @Nullable
  String getQualifiedTypeName();
}
