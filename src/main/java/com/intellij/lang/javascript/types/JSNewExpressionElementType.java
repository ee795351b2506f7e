/*
 * Element type for new expressions: construct wraps parsed nodes in JSNewExpressionImpl, and
 * createStub or deserialize produce JSNewExpressionStubImpl from PSI or from a stub stream.
 * shouldCreateStub restricts stubs to new expressions that some framework indexing handler wants
 * indexed.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSNewExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSNewExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSNewExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNewExpressionElementType extends JSStubElementType<JSNewExpressionStub, JSNewExpression> {
  public JSNewExpressionElementType() {
    super("NEW_EXPRESSION");
  }

  @NotNull
  public JSNewExpressionStub createStub(@NotNull final JSNewExpression psi, final StubElement parentStub) {
    return new JSNewExpressionStubImpl(psi, parentStub);
  }

  /**
   * Every parsed node still gets a PSI element, stubbed or not.
   */
  @Nullable
  public PsiElement construct(final ASTNode node) {
    return new JSNewExpressionImpl(node);
  }

  @NotNull
  public JSNewExpressionStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSNewExpressionStubImpl(dataStream, parentStub);
  }

  /**
   * Uses the handlers' call-expression check for new expressions too; the first handler returning
   * true decides.
   */
  public boolean shouldCreateStub(ASTNode node) {
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(node)) {
      if (handler.shouldCreateStubForCallExpression(node)) {
        return true;
      }
    }
    // With no handlers registered for the node the loop never runs, so the result is false and no
    // stub is made.
    return false;
  }
}
