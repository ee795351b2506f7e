/*
 * Stub for assignment expressions, giving them a place in the stub tree without storing any data
 * beyond what JSStubBase keeps. Both constructors fix the element type to ASSIGNMENT_EXPRESSION:
 * one reads from a stub stream and the other wraps a parsed expression.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.impl.JSAssignmentExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSAssignmentExpressionStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class JSAssignmentExpressionStubImpl extends JSStubBase<JSAssignmentExpression> implements JSAssignmentExpressionStub {

  public JSAssignmentExpressionStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.ASSIGNMENT_EXPRESSION);
  }

  public JSAssignmentExpressionStubImpl(final JSAssignmentExpression psi, final StubElement parentStub) {
    super(psi, parentStub, JSStubElementTypes.ASSIGNMENT_EXPRESSION);
  }

  public JSAssignmentExpression createPsi() {
    return new JSAssignmentExpressionImpl(this);
  }

  /**
   * Empty, so assignments add no entries to stub indexes.
   */
  public void index(final IndexSink sink) {
  }
}
