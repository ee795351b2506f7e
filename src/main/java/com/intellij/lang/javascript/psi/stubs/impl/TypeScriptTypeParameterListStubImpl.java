/*
 * Type parameter list stubs with no fields; each parameter is a child stub. The list is built from
 * psi or from a stream using only the base data, turns back into a TypeScriptTypeParameterListImpl
 * with the stub's element type, and adds nothing to the indexes.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterListImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterListStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a type parameter list; the parameters are child stubs.
 */
public class TypeScriptTypeParameterListStubImpl extends JSStubBase<TypeScriptTypeParameterList> implements TypeScriptTypeParameterListStub {
  /**
   * The element type is passed in by the caller and kept for createPsi.
   */
  public TypeScriptTypeParameterListStubImpl(final TypeScriptTypeParameterList psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public TypeScriptTypeParameterListStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    // Reads only the base data, because the list stores nothing of its own.
    super(dataStream, parent, elementType);
  }

  @Override
  public TypeScriptTypeParameterList createPsi() {
    return new TypeScriptTypeParameterListImpl(this, getStubType());
  }

  /**
   * Empty, so the list adds no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
