/*
 * Stub for a Flow maybe type that keeps no extra fields. JSStubBase does all reading and writing,
 * and createPsi turns the stub back into a FlowJSMaybeTypeImpl.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.flow.psi.impl.FlowJSMaybeTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.FlowJSMaybeType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class FlowJSMaybeTypeStubImpl extends JSStubBase<FlowJSMaybeType> {

  public FlowJSMaybeTypeStubImpl(FlowJSMaybeType psi, StubElement parent, @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  /**
   * Reads only the base data, which matches the lack of a serialize override here.
   */
  public FlowJSMaybeTypeStubImpl(StubInputStream dataStream, StubElement parentStub, IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  @Override
  public FlowJSMaybeType createPsi() {
    return new FlowJSMaybeTypeImpl(this);
  }

  /**
   * Empty, so maybe types add no entries to any stub index.
   */
  public void index(IndexSink sink) {

  }
}
