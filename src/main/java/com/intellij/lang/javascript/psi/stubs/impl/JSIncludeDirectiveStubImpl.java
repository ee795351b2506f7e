/*
 * Keeps an include directive's path text in its stub, so the text is available without reparsing.
 * It is taken from the PSI element or read from the stub stream, and is written after the base
 * data, in the same order the reading constructor reads it. createPsi builds an include directive
 * element backed by this stub and passes along this stub's element type. index records nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIncludeDirectiveImpl;
import com.intellij.lang.javascript.psi.stubs.JSIncludeDirectiveStub;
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
 * Stub of an ActionScript include directive; it keeps the text of the included path.
 */
public class JSIncludeDirectiveStubImpl extends JSStubBase<JSIncludeDirective> implements JSIncludeDirectiveStub {
  @Nullable private final StringRef myIncludeText;

  public JSIncludeDirectiveStubImpl(final JSIncludeDirective psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myIncludeText = StringRef.fromString(psi.getIncludeText());
  }

  public JSIncludeDirectiveStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // This read must follow the base constructor's reads, because serialize writes the base data
    // first.
    myIncludeText = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myIncludeText, dataStream);
  }

  @Override
  public JSIncludeDirective createPsi() {
    // Unlike the import stub, the element type is passed on to the PSI element here.
    return new JSIncludeDirectiveImpl(this, getStubType());
  }

  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getIncludeText() {
    // A null reference comes back as null.
    return StringRef.toString(myIncludeText);
  }
}
