/*
 * Keeps a function type in the stub tree with only its base's function data, under the
 * FUNCTION_TYPE element type used by both constructors and createPsi.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionTypeStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of a function type such as "(a: string) => void".
 */
public class TypeScriptFunctionTypeStubImpl extends JSFunctionStubBaseImpl<TypeScriptFunctionType> implements TypeScriptFunctionTypeStub {
  public TypeScriptFunctionTypeStubImpl(final TypeScriptFunctionType psi, final StubElement parent) {
    super(psi, parent, TypeScriptElementTypes.FUNCTION_TYPE);
  }

  public TypeScriptFunctionTypeStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, TypeScriptElementTypes.FUNCTION_TYPE);
  }

  @Override
  public TypeScriptFunctionType createPsi() {
    return new TypeScriptFunctionTypeImpl(this, TypeScriptElementTypes.FUNCTION_TYPE);
  }

  /**
   * Left empty and without a super call, so a function type adds no entry to any index, whatever
   * the base would index for a function.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
