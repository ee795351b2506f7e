/*
 * Function stub for call and construct signatures. Its data handling comes from
 * JSFunctionStubBaseImpl; this class adds the PSI it creates and an index method that records
 * nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptCallSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptCallSignatureStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a call or construct signature of a type.
 */
public class TypeScriptCallSignatureStubImpl extends JSFunctionStubBaseImpl<TypeScriptCallSignature> implements TypeScriptCallSignatureStub {
  /**
   * The building side requires a JavaScript stub element type for the signature.
   */
  public TypeScriptCallSignatureStubImpl(final TypeScriptCallSignature psi, final StubElement parent,
                                         @NotNull final JSStubElementType<?, TypeScriptCallSignature> elementType) {
    super(psi, parent, elementType);
  }

  /**
   * The reading side accepts any stub element type.
   */
  public TypeScriptCallSignatureStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public TypeScriptCallSignature createPsi() {
    // Hands over getStubType so the PSI keeps the stub's element type.
    return new TypeScriptCallSignatureImpl(this, getStubType());
  }

  /**
   * A signature is a member of a type, not a symbol.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
