/*
 * Keeps the module text of a require(...) reference in the stub tree, so it can be read without
 * parsing the file. The PSI constructor takes the text from the element. serialize writes it after
 * the base data, and the stream constructor reads it back at that same point. getReferenceText
 * turns the stored reference back into a string, and the stub adds nothing to the indexes.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.stubs.TypeScriptExternalModuleReferenceStub;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.impl.TypeScriptExternalModuleReferenceImpl;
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
 * Stub of the require("...") part of an import-equals declaration; it keeps the module text.
 */
public class TypeScriptExternalModuleReferenceStubImpl extends JSStubBase<TypeScriptExternalModuleReference> implements TypeScriptExternalModuleReferenceStub {
  /**
   * Set once by one of the two constructors and never changed afterwards.
   */
  @Nullable private final StringRef myReferenceText;

  public TypeScriptExternalModuleReferenceStubImpl(final TypeScriptExternalModuleReference psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myReferenceText = StringRef.fromString(psi.getReferenceText());
  }

  public TypeScriptExternalModuleReferenceStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Must be read right after the base data, matching the order serialize writes in; reading it
    // anywhere else would take this text and every later value from the wrong place in the stream.
    myReferenceText = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myReferenceText, dataStream);
  }

  @Override
  public TypeScriptExternalModuleReference createPsi() {
    return new TypeScriptExternalModuleReferenceImpl(this, getStubType());
  }

  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getReferenceText() {
    return StringRef.toString(myReferenceText);
  }
}
