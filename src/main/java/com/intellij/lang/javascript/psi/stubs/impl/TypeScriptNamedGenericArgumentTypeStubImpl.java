/*
 * Stub for a type argument given by name that carries that name beside the base data. The PSI
 * constructor takes it from psi.getGenericName(), serialize writes it after the base data, and the
 * stream constructor reads it back at that point. getGenericName returns the name as a string, and
 * the stub adds nothing to the indexes.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptNamedGenericArgumentType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNamedGenericArgumentTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptNamedGenericArgumentTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a type argument given by name; it keeps the name of the type parameter.
 */
public class TypeScriptNamedGenericArgumentTypeStubImpl extends JSStubBase<TypeScriptNamedGenericArgumentType> implements TypeScriptNamedGenericArgumentTypeStub {
  /**
   * Set once by one of the two constructors and never changed afterwards.
   */
  @Nullable private final StringRef myGenericName;

  public TypeScriptNamedGenericArgumentTypeStubImpl(final TypeScriptNamedGenericArgumentType psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myGenericName = StringRef.fromString(psi.getGenericName());
  }

  public TypeScriptNamedGenericArgumentTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Must stay right after the base read, matching the write order in serialize; otherwise the
    // name and any later data would be read from the wrong place.
    myGenericName = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myGenericName, dataStream);
  }

  @Override
  public TypeScriptNamedGenericArgumentType createPsi() {
    return new TypeScriptNamedGenericArgumentTypeImpl(this, getStubType());
  }

  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getGenericName() {
    return StringRef.toString(myGenericName);
  }
}
