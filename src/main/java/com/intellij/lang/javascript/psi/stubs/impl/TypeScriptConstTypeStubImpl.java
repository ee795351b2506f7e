/*
 * Stub for the const type that stores nothing. createPsi wraps it with the element type it was
 * given.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptConstType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptConstTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptConstTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of the const type of an "as const" cast; it holds nothing.
 */
public class TypeScriptConstTypeStubImpl extends JSStubBase<TypeScriptConstType> implements TypeScriptConstTypeStub {
  /**
   * This is the only constructor; it takes the parent and the element type.
   */
  public TypeScriptConstTypeStubImpl(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  @Override
  public TypeScriptConstType createPsi() {
    // The PSI gets getStubType, the element type used to build this stub.
    return new TypeScriptConstTypeImpl(this, getStubType());
  }

  /**
   * Adds nothing to the sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
