/*
 * Type operator stubs with no fields. The operand is held as a child stub, createPsi yields a
 * TypeScriptTypeOperatorTypeImpl, and nothing is indexed.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeOperatorTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeOperatorStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a type operator such as keyof (the operand is a stubbed child); it holds nothing.
 */
public class TypeScriptTypeOperatorStubImpl extends JSStubBase<TypeScriptTypeOperator> implements TypeScriptTypeOperatorStub {
  /**
   * Takes only the parent and the element type, because the stub keeps no data from psi and reads
   * none from a stream.
   */
  public TypeScriptTypeOperatorStubImpl(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  @Override
  public TypeScriptTypeOperator createPsi() {
    return new TypeScriptTypeOperatorTypeImpl(this, getStubType());
  }

  /**
   * Empty, so an operator type adds no keys of its own.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
