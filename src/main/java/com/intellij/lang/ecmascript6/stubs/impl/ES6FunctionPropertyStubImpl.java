/*
 * Stub of a method in an ES6 object literal, stored with JSFunctionPropertyStubImpl data. It
 * offers constructors with and without an explicit element type, and it rebuilds an
 * ES6FunctionPropertyImpl.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.impl.ES6FunctionPropertyImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionPropertyStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a method of an ES6 object literal, possibly with a computed name.
 */
public class ES6FunctionPropertyStubImpl<T extends ES6FunctionProperty> extends JSFunctionPropertyStubImpl<T> implements ES6FunctionPropertyStub<T> {
  @SuppressWarnings("unchecked")
  public ES6FunctionPropertyStubImpl(final T psi, final StubElement parent) {
    // Without an explicit type, FUNCTION_PROPERTY is used. The unchecked cast only adapts it to
    // JSStubElementType<?, T>, so the real type is not checked against T at this point.
    this(psi, parent, (JSStubElementType<?, T>)ES6StubElementTypes.FUNCTION_PROPERTY);
  }

  public ES6FunctionPropertyStubImpl(final T psi, final StubElement parent, @NotNull final JSStubElementType<?, T> elementType) {
    super(psi, parent, elementType);
  }

  @SuppressWarnings("unchecked")
  public ES6FunctionPropertyStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    this(dataStream, parent, (JSStubElementType<?, T>)ES6StubElementTypes.FUNCTION_PROPERTY);
  }

  public ES6FunctionPropertyStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final JSStubElementType<?, T> elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T createPsi() {
    // Always builds ES6FunctionPropertyImpl with the stub's type. The cast to T therefore holds
    // only when that class is a T, which subclasses with another T must keep.
    return (T)new ES6FunctionPropertyImpl(this, getStubType());
  }
}
