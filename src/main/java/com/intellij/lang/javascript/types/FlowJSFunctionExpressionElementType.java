/*
 * Element type for Flow function expressions, covering PSI creation from AST nodes and stub
 * creation from PSI or from a serialized stream through the Flow function-expression
 * implementations. Unlike the declaration type, it also overrides indexing. Whether a function
 * expression enters the symbol index is decided by the same shared rule used for plain JavaScript
 * function expressions.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.flow.FlowJSFunctionExpressionStubImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.JSFunctionElementTypeBase;
import com.intellij.lang.javascript.psi.ecma6.FlowJSFunctionExpression;
import com.intellij.lang.javascript.psi.stubs.FlowJSFunctionExpressionStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSFunctionExpressionElementType extends JSFunctionElementTypeBase<FlowJSFunctionExpressionStub, FlowJSFunctionExpression> {
  public FlowJSFunctionExpressionElementType(String debugName) {
    super(debugName);
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    return new FlowJSFunctionExpressionImpl(node);
  }

  @NotNull
  @Override
  public FlowJSFunctionExpressionStub createStub(@NotNull final FlowJSFunctionExpression psi, final StubElement parentStub) {
    return new FlowJSFunctionExpressionStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public FlowJSFunctionExpressionStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new FlowJSFunctionExpressionStubImpl(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull FlowJSFunctionExpression elem) {
    // Delegating to the plain JS check keeps Flow and non-Flow function expressions indexed under
    // identical conditions. Changing one without the other would make symbol lookups differ
    // between the two dialects.
    return JSFunctionExpressionElementType.shouldIndexFunctionExpression(elem);
  }
}
