/*
 * Stores a class expression exactly like a class declaration stub. It differs only in the PSI it
 * rebuilds, which is an ES6ClassExpressionImpl.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassExpressionImpl;
import com.intellij.lang.ecmascript6.types.ES6ClassExpressionElementType;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an ES6 class expression.
 */
public class ES6ClassExpressionStubImpl extends ES6ClassStubImpl {
  public ES6ClassExpressionStubImpl(final ES6Class psi, final StubElement parent, @NotNull final JSStubElementType<?, ES6Class> elementType) {
    super(psi, parent, elementType);
  }

  public ES6ClassExpressionStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public ES6Class createPsi() {
    // The cast assumes the stub was created with an ES6ClassExpressionElementType. A stub of any
    // other element type would fail here with a ClassCastException as soon as its PSI is needed.
    return new ES6ClassExpressionImpl(this, (ES6ClassExpressionElementType)getStubType());
  }
}
