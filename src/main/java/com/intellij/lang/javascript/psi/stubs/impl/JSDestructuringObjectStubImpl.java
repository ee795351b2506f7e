/*
 * Stub for a destructuring object pattern with the fixed element type DESTRUCTURING_OBJECT and no
 * data beyond what JSStubBase stores. Both constructors pass that same type, so a stub built from
 * PSI matches one read back from a stream, and createPsi wraps the stub in a
 * JSDestructuringObjectImpl.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.impl.JSDestructuringObjectImpl;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class JSDestructuringObjectStubImpl extends JSStubBase<JSDestructuringObject> {

  public JSDestructuringObjectStubImpl(JSDestructuringObject psiElement, StubElement parent) {
    super(psiElement, parent, JSStubElementTypes.DESTRUCTURING_OBJECT);
  }

  public JSDestructuringObjectStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.DESTRUCTURING_OBJECT);
  }

  @Override
  public JSDestructuringObject createPsi() {
    return new JSDestructuringObjectImpl(this);
  }

  public void index(IndexSink sink) {
  }
}
