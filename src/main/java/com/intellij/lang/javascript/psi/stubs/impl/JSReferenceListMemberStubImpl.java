/*
 * Keeps the text of one reference in an extends-style list as a stub. It can be built from a plain
 * string, from the PSI member, or from a stream, and each form uses the EXTENDS_LIST_MEMBER
 * element type.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.impl.JSReferenceListMemberImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListMemberStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSReferenceListMemberStubImpl extends JSStubBase<JSReferenceListMember> implements JSReferenceListMemberStub {
  private final StringRef myRef;

  public JSReferenceListMemberStubImpl(final StubElement stub, final String value) {
    super(stub, JSStubElementTypes.EXTENDS_LIST_MEMBER);
    myRef = StringRef.fromString(value);
  }

  public JSReferenceListMemberStubImpl(final JSReferenceListMember psi, final StubElement stub) {
    super(stub, JSStubElementTypes.EXTENDS_LIST_MEMBER);
    myRef = StringRef.fromString(psi.getReferenceText());
  }

  public JSReferenceListMemberStubImpl(final @NotNull StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.EXTENDS_LIST_MEMBER);
    // Must read at the same position where serialize writes the text with writeString, after the
    // superclass data.
    myRef = dataStream.readName();
  }

  @Override
  public JSReferenceListMember createPsi() {
    return new JSReferenceListMemberImpl(this, JSStubElementTypes.EXTENDS_LIST_MEMBER);
  }

  /**
   * Contributes no index entries, so these members are found only through their parent stub.
   */
  public void index(IndexSink sink) {
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myRef, dataStream);
  }

  @Override
  public String getReferenceText() {
    // StringRef.toString converts the stored reference back to the text passed in or read from the
    // stream.
    return StringRef.toString(myRef);
  }
}
