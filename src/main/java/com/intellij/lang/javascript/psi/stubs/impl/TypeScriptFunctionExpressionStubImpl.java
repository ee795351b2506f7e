/*
 * Stub for a TypeScript function expression that pins its element type to
 * TYPESCRIPT_FUNCTION_EXPRESSION. Both constructors pass that type to the base, and createPsi
 * builds the element with the same one, so a stub that is written and read back always pairs with
 * that type.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionExpressionStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of a TypeScript function expression or arrow function.
 */
public class TypeScriptFunctionExpressionStubImpl extends JSFunctionExpressionStubImpl<TypeScriptFunctionExpression>
  implements TypeScriptFunctionExpressionStub {
  public TypeScriptFunctionExpressionStubImpl(final TypeScriptFunctionExpression psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION);
  }

  public TypeScriptFunctionExpressionStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION);
  }

  @Override
  public TypeScriptFunctionExpression createPsi() {
    // Uses the constant rather than getStubType, in line with the type both constructors set.
    return new TypeScriptFunctionExpressionImpl(this, JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION);
  }
}
