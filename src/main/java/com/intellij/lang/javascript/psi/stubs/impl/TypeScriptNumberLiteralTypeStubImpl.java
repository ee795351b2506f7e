/*
 * Number literal type stubs. All stored data and serialization come from
 * TypeScriptLiteralTypeStubBase, and this class only turns a stub back into its PSI element.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptNumberLiteralType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNumberLiteralTypeImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a number literal type.
 */
public class TypeScriptNumberLiteralTypeStubImpl extends TypeScriptLiteralTypeStubBase<TypeScriptNumberLiteralType> {
  /**
   * Builds the stub from a parsed number literal type. The base class takes from psi whatever it
   * stores.
   */
  public TypeScriptNumberLiteralTypeStubImpl(final TypeScriptNumberLiteralType psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  /**
   * Restores the stub from a stub stream, leaving all reading to the base class.
   */
  public TypeScriptNumberLiteralTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public TypeScriptNumberLiteralType createPsi() {
    // Passes the stub's own element type on to the PSI element, so the element keeps whichever
    // type produced the stub.
    return new TypeScriptNumberLiteralTypeImpl(this, getStubType());
  }
}
