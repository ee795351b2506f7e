/*
 * Type argument list stubs with no fields, whose arguments are child stubs. One class serves both
 * ordinary lists and the lists on TSX tags. The element type given at construction decides which
 * PSI class createPsi returns, so the caller's choice of element type fixes the kind of list.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeArgumentListImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypescriptJSXTypeArgumentsListImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a type argument list, of a reference or of a JSX tag; the arguments are child stubs.
 */
public class TypeScriptTypeArgumentListStubImpl extends JSStubBase<TypeScriptTypeArgumentList> implements TypeScriptTypeArgumentListStub {
  /**
   * The element type is kept as given, because createPsi later branches on it.
   */
  public TypeScriptTypeArgumentListStubImpl(final TypeScriptTypeArgumentList psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public TypeScriptTypeArgumentListStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public TypeScriptTypeArgumentList createPsi() {
    // Compares by identity against the single TSX element type. TSX_TAG_TYPE_ARGUMENTS_LIST gives
    // a TypescriptJSXTypeArgumentsListImpl, and any other element type gives the plain
    // TypeScriptTypeArgumentListImpl.
    return getStubType() == TypeScriptElementTypes.TSX_TAG_TYPE_ARGUMENTS_LIST
           ? new TypescriptJSXTypeArgumentsListImpl(this, getStubType())
           : new TypeScriptTypeArgumentListImpl(this, getStubType());
  }

  /**
   * Empty, so argument lists add no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
