/*
 * Shared base for reference list stubs. Every constructor passes straight to JSStubBase, and the
 * element type's generic bound allows only types whose stub is a JSReferenceListStub. The three
 * forms build the stub from a stream, from a parent alone, or from the PSI list. index() is empty,
 * so reference lists themselves add nothing to the stub indexes.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class JSReferenceListStubBase<T extends JSReferenceList> extends JSStubBase<T> {
  public JSReferenceListStubBase(final StubInputStream dataStream, final StubElement parentStub, @NotNull JSStubElementType<? extends JSReferenceListStub, T> type) throws IOException {
    super(dataStream, parentStub, type);
  }

  public JSReferenceListStubBase(final StubElement parentStub, @NotNull JSStubElementType<? extends JSReferenceListStub, T> type) {
    super(parentStub, type);
  }

  public JSReferenceListStubBase(final T psi, final StubElement parentStub, @NotNull JSStubElementType<? extends JSReferenceListStub, T> type) {
    super(psi, parentStub, type);
  }

  public void index(IndexSink sink) {
  }
}
