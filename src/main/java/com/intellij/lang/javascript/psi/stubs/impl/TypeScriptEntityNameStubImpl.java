/*
 * Keeps one string, the referenced name of an entity name. It is taken from the PSI at build time,
 * written after the flags of JSStubBase with writeString, and read back with readName in the same
 * position. getReferenceText returns it as a String.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.stubs.TypeScriptEntityNameStub;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.impl.TypeScriptEntityNameImpl;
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
 * Stub of an entity name ("A.B" of "import x = A.B;"); it keeps the referenced name, B. The qualifier A
 * is a stubbed child of its own.
 */
public class TypeScriptEntityNameStubImpl extends JSStubBase<TypeScriptEntityName> implements TypeScriptEntityNameStub {
  /**
   * Nullable; stored as a StringRef and converted on each read.
   */
  @Nullable private final StringRef myReferenceText;

  public TypeScriptEntityNameStubImpl(final TypeScriptEntityName psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    // Only the last name is stored; the qualifier is left to its own child stub.
    myReferenceText = StringRef.fromString(psi.getReferenceName());
  }

  public TypeScriptEntityNameStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Read after super has read the flags, matching the order used in serialize.
    myReferenceText = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Written after the base data so that the stream constructor reads the fields in the same
    // order.
    writeString(myReferenceText, dataStream);
  }

  @Override
  public TypeScriptEntityName createPsi() {
    return new TypeScriptEntityNameImpl(this);
  }

  /**
   * Adds nothing to the sink; entity names are not indexed.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getReferenceText() {
    // Converts the stored reference back to a String on each call.
    return StringRef.toString(myReferenceText);
  }
}
