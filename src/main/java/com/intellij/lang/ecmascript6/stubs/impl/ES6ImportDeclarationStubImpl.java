/*
 * Stub of an import declaration that stores nothing beyond the base JSStubBase data, so it has no
 * serialize override. It fixes the element type to IMPORT_DECLARATION and rebuilds
 * ES6ImportDeclarationImpl.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportDeclarationImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportDeclarationStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of an import declaration; the bindings and the from clause are its children.
 */
public class ES6ImportDeclarationStubImpl extends JSStubBase<ES6ImportDeclaration> implements ES6ImportDeclarationStub {
  public ES6ImportDeclarationStubImpl(final ES6ImportDeclaration psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.IMPORT_DECLARATION);
  }

  /**
   * Reads no extra data, which matches the absence of a serialize override.
   */
  public ES6ImportDeclarationStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.IMPORT_DECLARATION);
  }

  @Override
  public ES6ImportDeclaration createPsi() {
    return new ES6ImportDeclarationImpl(this);
  }

  /**
   * Empty, so the declaration itself adds no index keys.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
