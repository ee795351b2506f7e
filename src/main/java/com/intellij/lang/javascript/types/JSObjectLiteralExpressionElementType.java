/*
 * Element type for object literals that connects their AST, PSI and stub forms. construct wraps a
 * parsed node in JSObjectLiteralExpressionImpl, createStub builds a stub from that element, and
 * deserialize rebuilds the stub from a stub stream. It does not override shouldCreateStub, so the
 * base type's rule decides which object literals get stubs.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSObjectLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSObjectLiteralExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSObjectLiteralExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSObjectLiteralExpressionElementType extends JSStubElementType<JSObjectLiteralExpressionStub, JSObjectLiteralExpression> {
  public JSObjectLiteralExpressionElementType() {
    // The debug name is OBJECT_LITERAL, not OBJECT_LITERAL_EXPRESSION.
    super("OBJECT_LITERAL");
  }

  /**
   * Unlike the directive types, the stub constructor here receives no element type argument.
   */
  @NotNull
  public JSObjectLiteralExpressionStub createStub(@NotNull final JSObjectLiteralExpression psi, final StubElement parentStub) {
    return new JSObjectLiteralExpressionStubImpl(psi, parentStub);
  }

  /**
   * Every parsed object literal node becomes a JSObjectLiteralExpressionImpl.
   */
  @Nullable
  public PsiElement construct(final ASTNode node) {
    return new JSObjectLiteralExpressionImpl(node);
  }

  /**
   * Mirror of createStub that reads the stub from serialized stub data.
   */
  @NotNull
  public JSObjectLiteralExpressionStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub)
    throws IOException {
    return new JSObjectLiteralExpressionStubImpl(dataStream, parentStub);
  }
}
