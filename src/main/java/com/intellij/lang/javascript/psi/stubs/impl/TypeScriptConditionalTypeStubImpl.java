/*
 * Stub of a conditional type that stores nothing and writes nothing. Its PSI takes the element
 * type from getStubType.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptConditionalTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptConditionalTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a conditional type (the checked, extends and branch types are stubbed children); it holds nothing.
 */
public class TypeScriptConditionalTypeStubImpl extends JSStubBase<TypeScriptConditionalType> implements TypeScriptConditionalTypeStub {
  /**
   * This is the only constructor, with no element and no stream.
   */
  public TypeScriptConditionalTypeStubImpl(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  @Override
  public TypeScriptConditionalType createPsi() {
    // Passes the stub's own element type on to the PSI.
    return new TypeScriptConditionalTypeImpl(this, getStubType());
  }

  /**
   * Adds nothing to the sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
