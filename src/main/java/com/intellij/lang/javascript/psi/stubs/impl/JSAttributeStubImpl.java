/*
 * Keeps an attribute's name in the stub so the attribute can be recreated without parsing. The
 * first constructor takes the name from the parsed element and the second reads it back from a
 * stub stream. serialize writes the name right after the base data, which is where the reading
 * constructor expects to find it. The name is held as a StringRef in a nullable field, and getName
 * turns it back into a plain string.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeStub;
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
 * Stub of an ActionScript metadata attribute such as [Event]; it keeps the attribute name.
 */
public class JSAttributeStubImpl extends JSStubBase<JSAttribute> implements JSAttributeStub {
  @Nullable private final StringRef myName;

  public JSAttributeStubImpl(final JSAttribute psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myName = StringRef.fromString(psi.getName());
  }

  public JSAttributeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // The name must be read right after the base data, in the same place serialize writes it;
    // reading anything else first would misread the stream.
    myName = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myName, dataStream);
  }

  @Override
  public JSAttribute createPsi() {
    // Passes on the element type this stub was built with, so the recreated element has the same
    // type.
    return new JSAttributeImpl(this, getStubType());
  }

  /**
   * Attributes are found through the declarations they annotate and add nothing to the indexes.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getName() {
    // Gives null when no name was stored.
    return StringRef.toString(myName);
  }
}
