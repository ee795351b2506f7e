/*
 * A stub for an object literal that stores nothing of its own. Both constructors pass the fixed
 * OBJECT_LITERAL_EXPRESSION type to the base, so the serialized form is just the base's data.
 * index adds no entries.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSObjectLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSObjectLiteralExpressionStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of an object literal; its properties are child stubs.
 */
public class JSObjectLiteralExpressionStubImpl extends JSStubBase<JSObjectLiteralExpression> implements JSObjectLiteralExpressionStub {
  public JSObjectLiteralExpressionStubImpl(final JSObjectLiteralExpression psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.OBJECT_LITERAL_EXPRESSION);
  }

  public JSObjectLiteralExpressionStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    // The reading constructor uses the same fixed element type as the one built from PSI.
    super(dataStream, parent, JSStubElementTypes.OBJECT_LITERAL_EXPRESSION);
  }

  @Override
  public JSObjectLiteralExpression createPsi() {
    return new JSObjectLiteralExpressionImpl(this);
  }

  /**
   * Object literals add no index entries.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
