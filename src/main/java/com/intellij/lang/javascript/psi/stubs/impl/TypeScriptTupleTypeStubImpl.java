/*
 * Tuple type stubs that store one number, the index where the optional members start. The value is
 * taken from psi, written after the base data as a variable-length int one higher than its value,
 * and shifted back down when read.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTupleTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTupleTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.DataInputOutputUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a tuple type; it keeps the index where the optional members start.
 */
public class TypeScriptTupleTypeStubImpl extends JSStubBase<TypeScriptTupleType> implements TypeScriptTupleTypeStub {
  /**
   * Holds the value exactly as psi.getOptionalStart() gave it; the plus-one shift exists only in
   * the stream.
   */
  private final int myOptionalStart;

  public TypeScriptTupleTypeStubImpl(final TypeScriptTupleType psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    // Copied unchanged, and serialize adds the offset.
    myOptionalStart = psi.getOptionalStart();
  }

  public TypeScriptTupleTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // The start is written shifted by one, so that "no optional members" (-1) stays non-negative.
    myOptionalStart = DataInputOutputUtil.readINT(dataStream) - 1;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // For example, an optional start of 2 is written as 3 and read back as 3 - 1 = 2, while -1 is
    // written as 0. The write has to stay after super.serialize to match the read order.
    DataInputOutputUtil.writeINT(dataStream, myOptionalStart + 1);
  }

  @Override
  public TypeScriptTupleType createPsi() {
    return new TypeScriptTupleTypeImpl(this, getStubType());
  }

  /**
   * Empty, so a tuple type adds no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  public int getOptionalStart() {
    return myOptionalStart;
  }
}
