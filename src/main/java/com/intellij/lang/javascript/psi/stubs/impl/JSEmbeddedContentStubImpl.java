package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of JavaScript embedded into another language, e.g. a script block of an HTML file.
 */
public class JSEmbeddedContentStubImpl extends JSStubBase<JSEmbeddedContent> implements JSEmbeddedContentStub {
  public JSEmbeddedContentStubImpl(final JSEmbeddedContent psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  /**
   * Embedded content keeps no flags, so nothing of its own is read back from the stream.
   */
  public JSEmbeddedContentStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType) {
    // Needs no IOException, because nothing is read from the stream.
    super(parent, elementType);
  }

  @Override
  public JSEmbeddedContent createPsi() {
    // One class serves several element types, so the PSI is given this stub's own type.
    return new JSEmbeddedContentImpl(this, getStubType());
  }

  @Override
  public void index(final IndexSink sink) {
  }
}
