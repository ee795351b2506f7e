/*
 * Stub for Flow function signatures. JSFunctionStubBaseImpl holds and serializes the function
 * data, and this class only ties the stub to FlowJSFunctionSignatureImpl.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.flow.psi.impl.FlowJSFunctionSignatureImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class FlowJSFunctionSignatureStubImpl extends JSFunctionStubBaseImpl<FlowJSFunctionSignatureImpl> {

  /**
   * Used when the stub is built from a parsed signature. The element type must be one whose PSI
   * class is FlowJSFunctionSignatureImpl.
   */
  public FlowJSFunctionSignatureStubImpl(FlowJSFunctionSignatureImpl psi,
                               StubElement parent,
                               @NotNull JSStubElementType<?, FlowJSFunctionSignatureImpl> elementType) {
    super(psi, parent, elementType);
  }

  public FlowJSFunctionSignatureStubImpl(StubInputStream dataStream, StubElement parentStub, @NotNull JSStubElementType elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
  }

  public FlowJSFunctionSignatureImpl createPsi() {
    return new FlowJSFunctionSignatureImpl(this, getStubType());
  }

}
