/*
 * Parenthesized type stubs with the fixed PARENTHESIZED_TYPE element type and no fields. The inner
 * type is held as a child stub, and nothing is indexed.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParenthesizedTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptParenthesizedTypeStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;

/**
 * Stub of a parenthesized type; the inner type is its child.
 */
public class TypeScriptParenthesizedTypeStubImpl extends JSStubBase<TypeScriptParenthesizedType> implements TypeScriptParenthesizedTypeStub {
  public TypeScriptParenthesizedTypeStubImpl(final TypeScriptParenthesizedType psi, final StubElement parent) {
    super(psi, parent, TypeScriptElementTypes.PARENTHESIZED_TYPE);
  }

  /**
   * Made from the parent alone, with no psi and no stream, because the stub has no fields that
   * either one would fill.
   */
  public TypeScriptParenthesizedTypeStubImpl(final StubElement parent) {
    super(parent, TypeScriptElementTypes.PARENTHESIZED_TYPE);
  }

  @Override
  public TypeScriptParenthesizedType createPsi() {
    // The PSI constructor gets only the stub, because the element type is constant.
    return new TypeScriptParenthesizedTypeImpl(this);
  }

  /**
   * Empty, so the parenthesized wrapper adds no keys of its own.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
