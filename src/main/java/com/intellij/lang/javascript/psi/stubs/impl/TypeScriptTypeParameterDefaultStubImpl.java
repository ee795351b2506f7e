/*
 * Stubs for the default of a type parameter, with no fields. The default type is a child stub, the
 * PSI is a TypeScriptTypeParameterDefaultImpl bound to the stub's element type, and nothing is
 * indexed.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterDefault;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterDefaultImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterDefaultStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of the default of a type parameter (the default type is a stubbed child); it holds nothing.
 */
public class TypeScriptTypeParameterDefaultStubImpl extends JSStubBase<TypeScriptTypeParameterDefault> implements TypeScriptTypeParameterDefaultStub {
  /**
   * Needs only the parent and the element type, because nothing is copied from psi or read from a
   * stream.
   */
  public TypeScriptTypeParameterDefaultStubImpl(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  @Override
  public TypeScriptTypeParameterDefault createPsi() {
    return new TypeScriptTypeParameterDefaultImpl(this, getStubType());
  }

  /**
   * Empty, so a default adds no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
