/*
 * Spread tuple member stubs without fields. The spread type is a child stub, the PSI is a
 * TypeScriptSpreadTypeImpl, and nothing is indexed.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptSpreadType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptSpreadTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSpreadTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a spread member of a tuple type; the spread type is its child.
 */
public class TypeScriptSpreadTypeStubImpl extends JSStubBase<TypeScriptSpreadType> implements TypeScriptSpreadTypeStub {
  /**
   * Needs only the parent and the element type, because the stub stores nothing that a psi element
   * or a stream would supply.
   */
  public TypeScriptSpreadTypeStubImpl(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  @Override
  public TypeScriptSpreadType createPsi() {
    return new TypeScriptSpreadTypeImpl(this, getStubType());
  }

  /**
   * Empty, so a spread member adds no keys of its own.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
