/*
 * TypeScript parameter list stubs that reuse all stored data and serialization of
 * JSParameterListStubImpl and differ only in the PSI class they create.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterListImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of the parameter list of a TypeScript function or signature.
 */
public class TypeScriptParameterListStubImpl extends JSParameterListStubImpl {
  /**
   * The element type comes from the caller rather than being fixed in this class.
   */
  public TypeScriptParameterListStubImpl(final JSParameterList psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public TypeScriptParameterListStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public JSParameterList createPsi() {
    // The only change from the JavaScript stub is here: a loaded list becomes a
    // TypeScriptParameterListImpl bound to this stub's element type.
    return new TypeScriptParameterListImpl(this, getStubType());
  }
}
