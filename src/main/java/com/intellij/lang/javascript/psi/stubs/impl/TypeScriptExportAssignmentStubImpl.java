/*
 * Keeps one string, the name an "export =" assignment refers to. It is taken from the PSI's
 * initializer reference at build time, written after the flags of JSStubBase with writeString, and
 * read back with readName in the same position. getExpressionAsIdentifier returns it as a String.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptExportAssignmentImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExportAssignmentStub;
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
 * Stub of an "export =" assignment; it keeps the exported name when the expression is a plain reference.
 */
public class TypeScriptExportAssignmentStubImpl extends JSStubBase<TypeScriptExportAssignment> implements TypeScriptExportAssignmentStub {
  /**
   * Nullable; kept as a StringRef until it is read.
   */
  @Nullable private final StringRef myExpressionAsIdentifier;

  public TypeScriptExportAssignmentStubImpl(final TypeScriptExportAssignment psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    // Takes whatever getInitializerReference returns for the assignment.
    myExpressionAsIdentifier = StringRef.fromString(psi.getInitializerReference());
  }

  public TypeScriptExportAssignmentStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Read after super has consumed the flags, matching the order of serialize.
    myExpressionAsIdentifier = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Written after the base data so that the stream constructor reads the fields in the same
    // order.
    writeString(myExpressionAsIdentifier, dataStream);
  }

  @Override
  public TypeScriptExportAssignment createPsi() {
    // Passes getStubType so the PSI has the element type used to build this stub.
    return new TypeScriptExportAssignmentImpl(this, getStubType());
  }

  /**
   * Adds nothing to the sink; the assignment is not indexed.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getExpressionAsIdentifier() {
    // Converts the stored reference back to a String on each call.
    return StringRef.toString(myExpressionAsIdentifier);
  }
}
