/*
 * Base for literal type stubs that carry the literal's text next to the base data. Subclasses pick
 * the element type. The PSI constructor takes the text from psi.getInnerText(), serialize writes
 * it after the base data, and the stream constructor reads it back at the same point. getInnerText
 * returns the text as a string, and literal types add nothing to the indexes.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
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
 * Base of the stubs of literal types; it keeps the text of the literal.
 */
public abstract class TypeScriptLiteralTypeStubBase<T extends TypeScriptLiteralType> extends JSStubBase<T> implements TypeScriptLiteralTypeStub<T> {
  @Nullable private final StringRef myInnerText;

  protected TypeScriptLiteralTypeStubBase(final T psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myInnerText = StringRef.fromString(psi.getInnerText());
  }

  protected TypeScriptLiteralTypeStubBase(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Must follow the base read, matching the write order in serialize; a subclass that adds data
    // must write and read it after this text.
    myInnerText = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myInnerText, dataStream);
  }

  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getInnerText() {
    return StringRef.toString(myInnerText);
  }
}
