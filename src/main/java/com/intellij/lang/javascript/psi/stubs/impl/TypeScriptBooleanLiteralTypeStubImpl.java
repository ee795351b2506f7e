/*
 * Literal type stub for boolean literal types. Both constructors delegate to
 * TypeScriptLiteralTypeStubBase, which holds any stored state, and createPsi wraps the stub in a
 * TypeScriptBooleanLiteralTypeImpl.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptBooleanLiteralType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptBooleanLiteralTypeImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a boolean literal type (true or false).
 */
public class TypeScriptBooleanLiteralTypeStubImpl extends TypeScriptLiteralTypeStubBase<TypeScriptBooleanLiteralType> {
  /**
   * Builds the stub from a parsed literal type.
   */
  public TypeScriptBooleanLiteralTypeStubImpl(final TypeScriptBooleanLiteralType psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public TypeScriptBooleanLiteralTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    // Reads whatever TypeScriptLiteralTypeStubBase wrote, in the same order.
    super(dataStream, parent, elementType);
  }

  @Override
  public TypeScriptBooleanLiteralType createPsi() {
    // Passes getStubType so the PSI gets the element type this stub was made with.
    return new TypeScriptBooleanLiteralTypeImpl(this, getStubType());
  }
}
