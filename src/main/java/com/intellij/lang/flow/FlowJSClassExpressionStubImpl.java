/*
 * Stub of a Flow class expression, with no data beyond the class stub it extends. Creation and
 * stream reading go through FlowJSClassStubImpl. createPsi wraps the stub in
 * FlowJSClassExpressionImpl with the stub's own type.
 */
package com.intellij.lang.flow;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSClassExpressionImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.FlowJSClass;
import com.intellij.lang.javascript.types.FlowJSClassExpressionElementType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a Flow class expression.
 */
public class FlowJSClassExpressionStubImpl extends FlowJSClassStubImpl {
  public FlowJSClassExpressionStubImpl(final FlowJSClass psi, final StubElement parent, @NotNull final JSStubElementType<?, ES6Class> elementType) {
    super(psi, parent, elementType);
  }

  public FlowJSClassExpressionStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public ES6Class createPsi() {
    // The cast fails unless the stub was created with a FlowJSClassExpressionElementType.
    return new FlowJSClassExpressionImpl(this, (FlowJSClassExpressionElementType)getStubType());
  }
}
