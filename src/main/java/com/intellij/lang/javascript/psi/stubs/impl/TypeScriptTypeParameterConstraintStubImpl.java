/*
 * Stubs for the constraint of a type parameter, with no fields. The constraining type is a child
 * stub, the PSI is a TypeScriptTypeParameterConstraintImpl bound to the stub's element type, and
 * nothing is indexed.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterConstraint;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterConstraintImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterConstraintStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of the constraint of a type parameter (the constraining type is a stubbed child); it holds nothing.
 */
public class TypeScriptTypeParameterConstraintStubImpl extends JSStubBase<TypeScriptTypeParameterConstraint> implements TypeScriptTypeParameterConstraintStub {
  /**
   * Needs only the parent and the element type, because nothing is copied from psi or read from a
   * stream.
   */
  public TypeScriptTypeParameterConstraintStubImpl(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  @Override
  public TypeScriptTypeParameterConstraint createPsi() {
    return new TypeScriptTypeParameterConstraintImpl(this, getStubType());
  }

  /**
   * Empty, so a constraint adds no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
