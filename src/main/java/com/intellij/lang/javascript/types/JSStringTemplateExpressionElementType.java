/*
 * Defines the element type for string template expressions in the stub-based tree. It builds stubs
 * from PSI, wraps AST nodes in PSI and reads stubs back from a stub stream, each time using the
 * string-template classes instead of the generic literal classes that its parent type would use.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.JSStringTemplateExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSStringTemplateExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringTemplateExpressionElementType extends JSLiteralExpressionElementType {
  public JSStringTemplateExpressionElementType() {
    super("STRING_TEMPLATE_EXPRESSION");
  }

  @NotNull
  @Override
  public JSLiteralExpressionStub createStub(@NotNull final JSLiteralExpression psi, final StubElement parentStub) {
    // Builds the stub from the already parsed PSI literal and hangs it under the given parent
    // stub, so the stub tree follows the PSI tree.
    return new JSStringTemplateExpressionStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(final ASTNode node) {
    return new JSStringTemplateExpressionImpl(node);
  }

  @NotNull
  @Override
  public JSLiteralExpressionStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Used when stored stubs are loaded: the stub class reads from the stream in the same order
    // that its data was written.
    return new JSStringTemplateExpressionStubImpl(dataStream, parentStub);
  }
}
