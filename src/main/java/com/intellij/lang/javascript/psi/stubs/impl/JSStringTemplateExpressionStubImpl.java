/*
 * Literal stub that differs from its parent only in element type and in the PSI it creates. Both
 * constructors fix the type to STRING_TEMPLATE_EXPRESSION.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.JSStringTemplateExpressionImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of a template literal without substitutions, which counts as a string literal.
 */
public class JSStringTemplateExpressionStubImpl extends JSLiteralExpressionStubImpl {
  public JSStringTemplateExpressionStubImpl(final JSLiteralExpression psi, final StubElement parent) {
    // The same fixed type is passed when building and when reading, so the two agree.
    super(psi, parent, JSStubElementTypes.STRING_TEMPLATE_EXPRESSION);
  }

  public JSStringTemplateExpressionStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.STRING_TEMPLATE_EXPRESSION);
  }

  @Override
  public JSLiteralExpression createPsi() {
    // Creates a template PSI rather than a plain literal one.
    return new JSStringTemplateExpressionImpl(this);
  }
}
