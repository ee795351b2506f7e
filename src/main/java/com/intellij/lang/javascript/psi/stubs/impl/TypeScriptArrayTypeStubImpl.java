/*
 * Stub of an array type that stores nothing and writes nothing of its own. The element type passed
 * in is what createPsi gives the PSI through getStubType.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptArrayTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptArrayTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an array type; it holds nothing itself, the element type is its child.
 */
public class TypeScriptArrayTypeStubImpl extends JSStubBase<TypeScriptArrayType> implements TypeScriptArrayTypeStub {
  /**
   * This is the only constructor; it takes just the parent and the element type.
   */
  public TypeScriptArrayTypeStubImpl(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  @Override
  public TypeScriptArrayType createPsi() {
    // Passes getStubType so the PSI carries the same element type as the stub.
    return new TypeScriptArrayTypeImpl(this, getStubType());
  }

  /**
   * Adds nothing to the sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
