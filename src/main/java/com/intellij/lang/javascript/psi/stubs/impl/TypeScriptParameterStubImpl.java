/*
 * TypeScript parameter stubs that fix the element type to TYPESCRIPT_PARAMETER and keep all data
 * and serialization of JSParameterStubImpl.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterImpl;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of a TypeScript parameter; a parameter with an access modifier also declares a field.
 */
public class TypeScriptParameterStubImpl extends JSParameterStubImpl {
  /**
   * Both constructors pin the element type, so a stub of this class reports TYPESCRIPT_PARAMETER
   * whether it was built from psi or read from a stream.
   */
  public TypeScriptParameterStubImpl(final JSParameter psi, final StubElement parent) {
    super(psi, parent, TypeScriptElementTypes.TYPESCRIPT_PARAMETER);
  }

  public TypeScriptParameterStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, TypeScriptElementTypes.TYPESCRIPT_PARAMETER);
  }

  @Override
  public JSParameter createPsi() {
    // The element is built from the stub alone, and no element type is passed along.
    return new TypeScriptParameterImpl(this);
  }
}
