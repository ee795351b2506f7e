/*
 * Stub of a Flow function expression, with no fields of its own. The JavaScript
 * function-expression stub does the storing and reading. createPsi builds a
 * FlowJSFunctionExpressionImpl with the stub's element type.
 */
package com.intellij.lang.flow;

import com.intellij.lang.javascript.flow.psi.impl.FlowJSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.FlowJSFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression;
import com.intellij.lang.javascript.psi.stubs.FlowJSFunctionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionExpressionStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a Flow function expression.
 */
public class FlowJSFunctionExpressionStubImpl extends JSFunctionExpressionStubImpl<TypeScriptFunctionExpression>
  implements FlowJSFunctionExpressionStub {
  public FlowJSFunctionExpressionStubImpl(final FlowJSFunctionExpression psi, final StubElement parent,
                                          @NotNull final JSStubElementType<?, FlowJSFunctionExpression> elementType) {
    // The raw cast drops the generic parameters, so an element type for FlowJSFunctionExpression
    // is accepted where the base declares TypeScriptFunctionExpression.
    super(psi, parent, (JSStubElementType)elementType);
  }

  public FlowJSFunctionExpressionStubImpl(final StubInputStream dataStream, final StubElement parent,
                                          @NotNull final JSStubElementType<?, ?> elementType) throws IOException {
    // Any JSStubElementType is accepted when reading from a stream.
    super(dataStream, parent, elementType);
  }

  @Override
  public FlowJSFunctionExpression createPsi() {
    return new FlowJSFunctionExpressionImpl(this, getStubType());
  }
}
