/*
 * Stubs for a type referred to by name, storing only the qualified type name beyond the base data.
 * The name is taken from psi when the stub is built, written after the base data by serialize, and
 * read back at the same position by the stream constructor. getQualifiedTypeName hands it out as a
 * plain string.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptSingleTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSingleTypeStub;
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
 * Stub of a type referred to by name; it keeps the name as written, qualifier included.
 */
public class TypeScriptSingleTypeStubImpl extends JSStubBase<TypeScriptSingleType> implements TypeScriptSingleTypeStub {
  /**
   * Kept as a StringRef, the form that readName returns and writeString takes.
   */
  @Nullable private final StringRef myQualifiedTypeName;

  public TypeScriptSingleTypeStubImpl(final TypeScriptSingleType psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    // Copies the name as psi reports it, with any qualifier still attached.
    myQualifiedTypeName = StringRef.fromString(psi.getQualifiedTypeName());
  }

  public TypeScriptSingleTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Read right after the base data, the position where serialize writes it.
    myQualifiedTypeName = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Must stay after super.serialize so the order matches the stream constructor.
    writeString(myQualifiedTypeName, dataStream);
  }

  @Override
  public TypeScriptSingleType createPsi() {
    return new TypeScriptSingleTypeImpl(this, getStubType());
  }

  /**
   * Empty, so a type reference adds no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getQualifiedTypeName() {
    // Converts back to a String, and gives null when no name was stored.
    return StringRef.toString(myQualifiedTypeName);
  }
}
