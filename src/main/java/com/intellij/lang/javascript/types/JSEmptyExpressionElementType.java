/*
 * Supplies the element type for empty expressions, linking the parser's AST node, the PSI object
 * built on it and its stub, which is either built from that PSI or read back from a stub stream.
 * Whether a stub is made at all is left to a shared check on the node.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSEmptyExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSEmptyExpressionStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEmptyExpressionElementType extends JSStubElementType<JSEmptyExpressionStubImpl, JSEmptyExpression> {

  public JSEmptyExpressionElementType() {
    super("EMPTY_EXPRESSION");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new JSEmptyExpressionImpl(node);
  }

  @NotNull
  @Override
  public JSEmptyExpressionStubImpl createStub(@NotNull final JSEmptyExpression psi, final StubElement parentStub) {
    // The same element type instance is handed to the stub constructor here and in deserialize, so
    // both paths build the stub with identical type arguments.
    return new JSEmptyExpressionStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public JSEmptyExpressionStubImpl deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSEmptyExpressionStubImpl(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldCreateStub(final ASTNode node) {
    // There is no rule specific to empty expressions, so changing when their stubs exist means
    // changing StubTreeUtil or replacing this call.
    return StubTreeUtil.checkParentStubShouldCreate(node);
  }
}
