/*
 * Element type for literal expressions: construct wraps parser nodes in JSLiteralExpressionImpl,
 * while createStub and deserialize build JSLiteralExpressionStubImpl from a PSI element or a stub
 * stream. It overrides shouldCreateStub, so a literal gets a stub only when the implicit-element
 * provider registry or a framework indexing handler registered for the node asks for one.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.literal.JSLiteralImplicitElementProvidersRegistry;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSLiteralExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLiteralExpressionElementType extends JSStubElementType<JSLiteralExpressionStub, JSLiteralExpression> {
  public JSLiteralExpressionElementType() {
    this("LITERAL_EXPRESSION");
  }

  /**
   * Protected so subclasses can reuse this stub logic under their own debug name.
   */
  protected JSLiteralExpressionElementType(final String name) {
    super(name);
  }

  @NotNull
  public JSLiteralExpressionStub createStub(@NotNull final JSLiteralExpression psi, final StubElement parentStub) {
    return new JSLiteralExpressionStubImpl(psi, parentStub);
  }

  /**
   * Every parsed literal node becomes a JSLiteralExpressionImpl, whatever shouldCreateStub
   * decides.
   */
  @Nullable
  public PsiElement construct(final ASTNode node) {
    return new JSLiteralExpressionImpl(node);
  }

  @NotNull
  public JSLiteralExpressionStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSLiteralExpressionStubImpl(dataStream, parentStub);
  }

  public boolean shouldCreateStub(ASTNode node) {
    final List<FrameworkIndexingHandler> list = FrameworkIndexingHandler.getExtensions(node);
    // With no framework handlers for this node, only an implicit-element provider can ask for a
    // stub.
    if (list.isEmpty()) {
      return JSLiteralImplicitElementProvidersRegistry.shouldCreateStub(node);
    }
    // The registry is checked before any handler, so a registry match returns true without
    // consulting the handlers.
    if (JSLiteralImplicitElementProvidersRegistry.shouldCreateStub(node)) {
      return true;
    }

    // The first accepting handler ends the search; with two handlers where only the second
    // accepts, both are asked and the result is true, and if none accepts it falls through to
    // false.
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).shouldCreateStubForLiteral(node)) {
        return true;
      }
    }
    return false;
  }
}
