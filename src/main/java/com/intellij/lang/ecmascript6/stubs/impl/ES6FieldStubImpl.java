/*
 * Stub of a field of an ES6 class, stored with the variable stub data of JSVariableStubBaseImpl.
 * It adds no data and only chooses the PSI it rebuilds.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6FieldImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSVariableStubBaseImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a field of an ES6 class.
 */
public class ES6FieldStubImpl extends JSVariableStubBaseImpl<JSVariable> implements JSVariableStub<JSVariable> {
  public ES6FieldStubImpl(final JSVariable psi, final StubElement parent, @NotNull final JSStubElementType<?, JSVariable> elementType) {
    super(psi, parent, elementType);
  }

  public ES6FieldStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public JSVariable createPsi() {
    // Always builds ES6FieldImpl, whichever element type the stub was created or read with,
    // because the type is not consulted here.
    return new ES6FieldImpl(this);
  }
}
