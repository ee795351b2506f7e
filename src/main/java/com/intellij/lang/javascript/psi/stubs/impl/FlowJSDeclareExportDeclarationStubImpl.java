/*
 * Stub for a Flow declare export declaration that stores no data of its own. JSStubBase handles
 * reading and writing, and this class supplies the PSI element to recreate and an index method
 * that records nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.flow.psi.impl.FlowJSDeclareExportDeclarationImpl;
import com.intellij.lang.javascript.psi.ecma6.FlowJSDeclareExportDeclaration;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class FlowJSDeclareExportDeclarationStubImpl extends JSStubBase<FlowJSDeclareExportDeclaration> {
  public FlowJSDeclareExportDeclarationStubImpl(FlowJSDeclareExportDeclaration psi, StubElement parent, @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public FlowJSDeclareExportDeclarationStubImpl(StubInputStream dataStream, StubElement parentStub, IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  @Override
  public FlowJSDeclareExportDeclaration createPsi() {
    // The PSI receives the stub's own element type, whichever one the constructor was given.
    return new FlowJSDeclareExportDeclarationImpl(this, getStubType());
  }

  /**
   * Adds nothing to the sink, so these declarations appear in no stub index.
   */
  public void index(IndexSink sink) {

  }
}
