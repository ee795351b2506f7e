package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.impl.JSReturnStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSReturnStatementStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of a return statement whose returned value is stubbed (an object literal or a function),
 * so the type a module returns can be evaluated without the tree.
 */
public class JSReturnStatementStubImpl extends JSStubBase<JSReturnStatement> implements JSReturnStatementStub {
  /**
   * The element type is always RETURN_STATEMENT, so callers do not pass one.
   */
  public JSReturnStatementStubImpl(final JSReturnStatement psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.RETURN_STATEMENT);
  }

  /**
   * Must use the same element type as the other constructor so the stub reads back as the one
   * written.
   */
  public JSReturnStatementStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.RETURN_STATEMENT);
  }

  @Override
  public JSReturnStatement createPsi() {
    return new JSReturnStatementImpl(this);
  }

  /**
   * A return statement adds nothing to the indexes.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
