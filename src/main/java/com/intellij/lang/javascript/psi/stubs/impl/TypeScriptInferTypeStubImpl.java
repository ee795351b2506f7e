/*
 * Stub for an infer type that keeps the inferred variable's name as the name of its named-object
 * base. The PSI constructor hands psi.getVariableName() to the base, and the stream constructor
 * lets the base read it. getVariableName returns it through getName.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptInferTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInferTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of an "infer X" type; it keeps the name of the inferred type variable.
 */
public class TypeScriptInferTypeStubImpl extends JSNamedObjectStubBase<TypeScriptInferType> implements TypeScriptInferTypeStub {
  public TypeScriptInferTypeStubImpl(final TypeScriptInferType psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi.getVariableName(), parent, elementType);
  }

  public TypeScriptInferTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public TypeScriptInferType createPsi() {
    return new TypeScriptInferTypeImpl(this, getStubType());
  }

  /**
   * Empty, so the infer variable never reaches the name indexes, even though it has a name.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getVariableName() {
    // Returns the same value as getName; it may be null, as the annotation allows.
    return getName();
  }
}
