package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptMappedTypeParameterImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeParameterStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of the key parameter of a mapped type; it keeps the name.
 */
public class TypeScriptMappedTypeParameterStubImpl extends JSNamedObjectStubBase<TypeScriptMappedTypeParameter> implements TypeScriptMappedTypeParameterStub {
  /**
   * The name comes from the PSI through the named-object base, which also stores and reads it;
   * this class adds no fields.
   */
  public TypeScriptMappedTypeParameterStubImpl(final TypeScriptMappedTypeParameter psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public TypeScriptMappedTypeParameterStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  /**
   * The element type is taken from the stub, so it matches the one the stub was built or read
   * with.
   */
  @Override
  public TypeScriptMappedTypeParameter createPsi() {
    return new TypeScriptMappedTypeParameterImpl(this, getStubType());
  }

  /**
   * The name is visible only inside the declaration it belongs to, so it is no symbol of the
   * indexes.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
