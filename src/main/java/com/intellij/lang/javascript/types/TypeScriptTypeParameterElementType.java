/*
 * Tells the stub framework how TypeScript type-parameter nodes move between the AST, stubs and
 * PSI. createStub turns an existing PSI element into a stub, deserialize rebuilds that stub from a
 * stub input stream, and construct wraps an AST node in the PSI implementation. Every node of this
 * type gets a stub, but none is offered for symbol indexing.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTypeParameterStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParameterElementType extends JSStubElementType<TypeScriptTypeParameterStub, TypeScriptTypeParameter> {

  public TypeScriptTypeParameterElementType() {
    super("TYPE_PARAMETER");
  }

  @NotNull
  @Override
  public TypeScriptTypeParameterStub createStub(@NotNull TypeScriptTypeParameter psi, StubElement parentStub) {
    return new TypeScriptTypeParameterStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptTypeParameterImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptTypeParameterStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptTypeParameterStubImpl(dataStream, parentStub);
  }

  /**
   * Returning false keeps every type parameter out of the symbol index whatever its content, while
   * its stub is still built.
   */
  @Override
  public boolean shouldIndexSymbol(@NotNull TypeScriptTypeParameter psi) {
    return false;
  }
}
