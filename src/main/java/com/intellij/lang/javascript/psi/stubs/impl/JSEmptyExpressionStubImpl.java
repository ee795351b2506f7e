/*
 * Lets an empty expression appear in the stub tree with no data of its own. Both constructors only
 * pass through to JSStubBase, createPsi rebuilds the element with the stub's element type, and
 * index adds nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.impl.JSEmptyExpressionImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an empty expression, e.g. a hole of an array pattern; it keeps the positions of the
 * other pattern elements.
 */
public class JSEmptyExpressionStubImpl extends JSStubBase<JSEmptyExpression> {
  public JSEmptyExpressionStubImpl(final JSEmptyExpression psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public JSEmptyExpressionStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public JSEmptyExpression createPsi() {
    // Passes on the stub's element type, so the recreated element keeps the type the stub was
    // created with.
    return new JSEmptyExpressionImpl(this, getStubType());
  }

  /**
   * An empty expression stores nothing that could serve as an index key.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
