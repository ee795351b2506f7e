/*
 * Stub for a method of a TypeScript object literal, built on the ES6 function-property stub, with
 * the element type fixed to TYPESCRIPT_FUNCTION_PROPERTY in both constructors.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ecmascript6.stubs.impl.ES6FunctionPropertyStubImpl;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionProperty;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionPropertyImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of a method of a TypeScript object literal.
 */
public class TypeScriptFunctionPropertyStubImpl extends ES6FunctionPropertyStubImpl<TypeScriptFunctionProperty> {
  public TypeScriptFunctionPropertyStubImpl(final TypeScriptFunctionProperty psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY);
  }

  /**
   * Reads the property through the ES6 base with the same element type the PSI constructor uses,
   * so a written stub reads back as the same kind.
   */
  public TypeScriptFunctionPropertyStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY);
  }

  @Override
  public TypeScriptFunctionProperty createPsi() {
    // The element is given only this stub, with no element type.
    return new TypeScriptFunctionPropertyImpl(this);
  }
}
