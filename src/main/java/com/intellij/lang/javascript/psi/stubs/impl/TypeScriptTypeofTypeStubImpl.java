/*
 * Stubs for a typeof type that store the text of the referenced expression beyond the base data.
 * The text is taken from psi, written after the base data by serialize, read back at the same
 * position by the stream constructor, and handed out as a plain string.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeofTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeofTypeStub;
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
 * Stub of a "typeof x" type; it keeps the text of the referenced expression.
 */
public class TypeScriptTypeofTypeStubImpl extends JSStubBase<TypeScriptTypeofType> implements TypeScriptTypeofTypeStub {
  /**
   * Kept as a StringRef, the form that readName returns and writeString takes.
   */
  @Nullable private final StringRef myReferenceText;

  public TypeScriptTypeofTypeStubImpl(final TypeScriptTypeofType psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    // Stores the reference as text, so the stub holds no expression element.
    myReferenceText = StringRef.fromString(psi.getReferenceText());
  }

  public TypeScriptTypeofTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Read right after the base data, the position where serialize writes it.
    myReferenceText = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Must stay after super.serialize so the order matches the stream constructor.
    writeString(myReferenceText, dataStream);
  }

  @Override
  public TypeScriptTypeofType createPsi() {
    return new TypeScriptTypeofTypeImpl(this, getStubType());
  }

  /**
   * Empty, so a typeof type adds no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getReferenceText() {
    // Converts back to a String, and gives null when no text was stored.
    return StringRef.toString(myReferenceText);
  }
}
