/*
 * A stub for a parameter list that stores nothing of its own. Both constructors delegate to the
 * base, createPsi builds a list element backed by the stub, and index adds no entries.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.impl.JSParameterListImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a parameter list; the parameters are child stubs.
 */
public class JSParameterListStubImpl extends JSStubBase<JSParameterList> implements JSParameterListStub {
  public JSParameterListStubImpl(final JSParameterList psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public JSParameterListStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    // Nothing is read beyond the base data, matching the inherited serialize.
    super(dataStream, parent, elementType);
  }

  @Override
  public JSParameterList createPsi() {
    return new JSParameterListImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
  }
}
