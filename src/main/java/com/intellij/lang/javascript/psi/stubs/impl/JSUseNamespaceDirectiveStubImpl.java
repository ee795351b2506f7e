/*
 * Keeps one string, the namespace a directive opens. The string is written after the flags of
 * JSStubBase with writeString, and it is read back with readName in the same position.
 * getNamespaceToBeUsed turns it back into a plain String.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSUseNamespaceDirectiveImpl;
import com.intellij.lang.javascript.psi.stubs.JSUseNamespaceDirectiveStub;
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
 * Stub of an ActionScript "use namespace" directive; it keeps the name of the opened namespace.
 */
public class JSUseNamespaceDirectiveStubImpl extends JSStubBase<JSUseNamespaceDirective> implements JSUseNamespaceDirectiveStub {
  /**
   * May be null; it is stored as a StringRef and converted back to a String only when asked for.
   */
  @Nullable private final StringRef myNamespaceToBeUsed;

  public JSUseNamespaceDirectiveStubImpl(final JSUseNamespaceDirective psi, final StubElement parent,
                                         @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myNamespaceToBeUsed = StringRef.fromString(psi.getNamespaceToBeUsed());
  }

  public JSUseNamespaceDirectiveStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Must come after the super call, which reads the flags first; this mirrors the order
    // serialize writes.
    myNamespaceToBeUsed = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Written after the flags so that the read order in the stream constructor matches.
    writeString(myNamespaceToBeUsed, dataStream);
  }

  @Override
  public JSUseNamespaceDirective createPsi() {
    return new JSUseNamespaceDirectiveImpl(this);
  }

  /**
   * Adds nothing to the sink; the directive is not indexed.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getNamespaceToBeUsed() {
    // Converts the stored reference back to a String on each call.
    return StringRef.toString(myNamespaceToBeUsed);
  }
}
