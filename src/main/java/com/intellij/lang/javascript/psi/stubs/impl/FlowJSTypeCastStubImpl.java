/*
 * Stub for a Flow type cast with no stored fields of its own. JSStubBase serializes it, createPsi
 * recreates a FlowJSTypeCastImpl, and index adds nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSTypeCastImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class FlowJSTypeCastStubImpl extends JSStubBase<FlowJSTypeCastImpl> {
  public FlowJSTypeCastStubImpl(FlowJSTypeCastImpl psi, StubElement parent, @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public FlowJSTypeCastStubImpl(StubInputStream dataStream, StubElement parentStub, IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  @Override
  public FlowJSTypeCastImpl createPsi() {
    // Uses the fixed TYPE_CAST element type rather than getStubType(), so the PSI type does not
    // depend on the elementType given to the constructors.
    return new FlowJSTypeCastImpl(this, FlowJSElementTypes.TYPE_CAST);
  }

  public void index(IndexSink sink) {

  }
}
