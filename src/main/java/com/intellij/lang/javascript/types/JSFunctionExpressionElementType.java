/*
 * Element type for function expressions, building JSFunctionExpressionImpl PSI from AST nodes and
 * JSFunctionExpressionStubImpl stubs from PSI or a stub stream. A function expression is indexed
 * as a symbol only when it sits directly under an ES6 default export, a test exposed as a static
 * method so other code can apply the same rule.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSFunctionElementTypeBase;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSFunctionExpressionElementType
  extends JSFunctionElementTypeBase<JSFunctionExpressionStub<JSFunctionExpression>,JSFunctionExpression> {

  public JSFunctionExpressionElementType() {
    this("FUNCTION_EXPRESSION");
  }

  /**
   * Lets subclasses pass their own debug name.
   */
  protected JSFunctionExpressionElementType(String debugName) {
    super(debugName);
  }

  @NotNull
  public JSFunctionExpressionStub<JSFunctionExpression> createStub(@NotNull final JSFunctionExpression psi, final StubElement parentStub) {
    // The stub is tagged with the shared FUNCTION_EXPRESSION constant rather than this, so a
    // subclass made through the protected constructor still gets stubs of that type unless it
    // overrides this method.
    return new JSFunctionExpressionStubImpl<JSFunctionExpression>(psi, parentStub, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  public PsiElement construct(ASTNode node) {
    return new JSFunctionExpressionImpl<>(node);
  }

  @NotNull
  public JSFunctionExpressionStub<JSFunctionExpression> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSFunctionExpressionStubImpl<JSFunctionExpression>(dataStream, parentStub);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull JSFunctionExpression psi) {
    return shouldIndexFunctionExpression(psi);
  }

  public static boolean shouldIndexFunctionExpression(@NotNull JSFunctionExpression psi) {
   // Example: in export default function() {} the parent is an ES6ExportDefaultAssignment, so the
   // function is indexed; a function passed as a call argument is not.
   return psi.getParent() instanceof ES6ExportDefaultAssignment;
  }
}
