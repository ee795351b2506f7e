/*
 * Object type stubs that hold no data of their own; the members are found as child stubs of this
 * one. A stub is built from psi or from a stream, turns back into a TypeScriptObjectTypeImpl, and
 * adds nothing to the indexes.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptObjectTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptObjectTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an object type; its members are child stubs.
 */
public class TypeScriptObjectTypeStubImpl extends JSStubBase<TypeScriptObjectType> implements TypeScriptObjectTypeStub {
  public TypeScriptObjectTypeStubImpl(final TypeScriptObjectType psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  /**
   * Nothing beyond the base data is read, which matches serialization left entirely to JSStubBase.
   */
  public TypeScriptObjectTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public TypeScriptObjectType createPsi() {
    // The element type is handed on from the stub rather than fixed here.
    return new TypeScriptObjectTypeImpl(this, getStubType());
  }

  /**
   * Empty, so an object type adds no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
