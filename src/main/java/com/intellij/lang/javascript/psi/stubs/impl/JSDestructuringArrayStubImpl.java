package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.impl.JSDestructuringArrayImpl;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of an array destructuring pattern; its elements are child stubs.
 */
public class JSDestructuringArrayStubImpl extends JSStubBase<JSDestructuringArray> {
  public JSDestructuringArrayStubImpl(final JSDestructuringArray psi, final StubElement parent) {
    // Holds nothing beyond the base data; everything it binds lives in child stubs.
    super(psi, parent, JSStubElementTypes.DESTRUCTURING_ARRAY);
  }

  public JSDestructuringArrayStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    // Reads only the base data, because this stub writes nothing else.
    super(dataStream, parent, JSStubElementTypes.DESTRUCTURING_ARRAY);
  }

  @Override
  public JSDestructuringArray createPsi() {
    return new JSDestructuringArrayImpl(this);
  }

  /**
   * The names a pattern binds are indexed through the stubs of its elements.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
