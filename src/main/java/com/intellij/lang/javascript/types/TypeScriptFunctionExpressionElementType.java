/*
 * Binds the TypeScript function expression node type to its PSI and stub classes. A parsed node
 * becomes a TypeScriptFunctionExpressionImpl. A stub is built either from a live PSI element or
 * from a serialized stream, and both paths produce TypeScriptFunctionExpressionStubImpl. Whether a
 * symbol is indexed follows the same rule as plain JavaScript function expressions.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptFunctionExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionExpressionElementType extends JSStubElementType<TypeScriptFunctionExpressionStub, TypeScriptFunctionExpression> {
  public TypeScriptFunctionExpressionElementType() {
    // The string is the debug name this element type reports.
    super("TYPESCRIPT_FUNCTION_EXPRESSION");
  }

  @NotNull
  @Override
  public TypeScriptFunctionExpressionStub createStub(@NotNull TypeScriptFunctionExpression psi, StubElement parentStub) {
    // Called while the stub tree is built from PSI; the new stub is attached under parentStub.
    return new TypeScriptFunctionExpressionStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptFunctionExpressionImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptFunctionExpressionStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptFunctionExpressionStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull final TypeScriptFunctionExpression psi) {
    // Delegates to the shared check in JSFunctionExpressionElementType, so TypeScript and
    // JavaScript function expressions get the same indexing decision.
    return JSFunctionExpressionElementType.shouldIndexFunctionExpression(psi);
  }
}
