/*
 * Stub of a Flow class declaration. It reuses the ES6 class stub for creation, serialization and
 * reading. It only switches createPsi to the Flow PSI class, FlowJSClassImpl, which gets the
 * stub's element type.
 */
package com.intellij.lang.flow;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ClassStubImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSClassImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.FlowJSClass;
import com.intellij.lang.javascript.psi.stubs.FlowJSClassStub;
import com.intellij.lang.javascript.types.FlowJSClassElementType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a Flow class declaration.
 */
public class FlowJSClassStubImpl extends ES6ClassStubImpl implements FlowJSClassStub {
  public FlowJSClassStubImpl(final FlowJSClass psi, final StubElement parent, @NotNull final JSStubElementType<?, ES6Class> elementType) {
    super(psi, parent, elementType);
  }

  public FlowJSClassStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public ES6Class createPsi() {
    // The cast fails unless the stub was created with a FlowJSClassElementType, so callers must
    // pass one.
    return new FlowJSClassImpl(this, (FlowJSClassElementType)getStubType());
  }
}
