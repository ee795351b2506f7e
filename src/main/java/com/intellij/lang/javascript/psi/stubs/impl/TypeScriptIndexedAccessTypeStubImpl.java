/*
 * Stub for an indexed access type that stores nothing itself. The only constructor takes just the
 * parent and the element type, with no PSI and no stream, and createPsi rebuilds the element with
 * the stored element type.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptIndexedAccessTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexedAccessTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an indexed access type such as T["key"]; the object and index types are its children.
 */
public class TypeScriptIndexedAccessTypeStubImpl extends JSStubBase<TypeScriptIndexedAccessType> implements TypeScriptIndexedAccessTypeStub {
  public TypeScriptIndexedAccessTypeStubImpl(final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
  }

  @Override
  public TypeScriptIndexedAccessType createPsi() {
    return new TypeScriptIndexedAccessTypeImpl(this, getStubType());
  }

  /**
   * Empty, so the type adds nothing to the indexes.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
