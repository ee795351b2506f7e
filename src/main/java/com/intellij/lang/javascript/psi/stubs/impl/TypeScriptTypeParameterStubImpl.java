package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of a type parameter; it keeps the name.
 */
public class TypeScriptTypeParameterStubImpl extends JSNamedObjectStubBase<TypeScriptTypeParameter> implements TypeScriptTypeParameterStub {
  /**
   * The element type is always the type parameter. The named-object base takes the name.
   */
  public TypeScriptTypeParameterStubImpl(final TypeScriptTypeParameter psi, final StubElement parent) {
    super(psi, parent, TypeScriptElementTypes.TYPE_PARAMETER);
  }

  /**
   * Reads the name through the base, under the same fixed element type as the other constructor.
   */
  public TypeScriptTypeParameterStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, TypeScriptElementTypes.TYPE_PARAMETER);
  }

  @Override
  public TypeScriptTypeParameter createPsi() {
    return new TypeScriptTypeParameterImpl(this, getStubType());
  }

  /**
   * The name is visible only inside the declaration it belongs to, so it is no symbol of the
   * indexes.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
