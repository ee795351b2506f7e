/*
 * Stubs for the this type with no fields. The stub only records its place in the tree and its
 * element type, turns back into a TypeScriptThisTypeImpl, and indexes nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptThisTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptThisTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of the "this" type; it holds nothing.
 */
public class TypeScriptThisTypeStubImpl extends JSStubBase<TypeScriptThisType> implements TypeScriptThisTypeStub {
  /**
   * Takes only the parent and the element type, because there is nothing to copy from psi or read
   * from a stream.
   */
  public TypeScriptThisTypeStubImpl(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  @Override
  public TypeScriptThisType createPsi() {
    return new TypeScriptThisTypeImpl(this, getStubType());
  }

  /**
   * Empty, so the this type adds no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
