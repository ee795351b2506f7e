/*
 * Stub of an import's local default binding, with no fields of its own. Both constructors pass the
 * fixed IMPORTED_BINDING type to the qualified-object base, which reads and keeps the stored data.
 * createPsi wraps the stub in ES6ImportedBindingImpl.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportedBindingImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedBindingStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of the default binding of an import ("import a from ..."), which declares a local name.
 */
public class ES6ImportedBindingStubImpl extends JSQualifiedObjectStubBase<ES6ImportedBinding> implements ES6ImportedBindingStub {
  public ES6ImportedBindingStubImpl(final ES6ImportedBinding psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.IMPORTED_BINDING);
  }

  /**
   * Nothing is read after the base, so the stream layout is whatever the base's serialize writes.
   */
  public ES6ImportedBindingStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.IMPORTED_BINDING);
  }

  @Override
  public ES6ImportedBinding createPsi() {
    return new ES6ImportedBindingImpl(this);
  }
}
