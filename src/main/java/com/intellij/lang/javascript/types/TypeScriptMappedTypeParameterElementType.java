/*
 * Element type for mapped type parameters that links their three forms. construct wraps a parsed
 * AST node in the PSI implementation, createStub captures a live PSI element as a stub, and
 * deserialize rebuilds the same stub class from a StubInputStream. Both stub paths pass this
 * element type to the stub constructor, so a stub reports the same type whether it came from PSI
 * or from the stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptMappedTypeParameterImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeParameterStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptMappedTypeParameterStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMappedTypeParameterElementType extends JSStubElementType<TypeScriptMappedTypeParameterStub, TypeScriptMappedTypeParameter> {

  public TypeScriptMappedTypeParameterElementType() {
    // Fixed debug name handed to JSStubElementType; it is the only value this class supplies to
    // its base.
    super("MAPPED_TYPE_PARAMETER");
  }

  @NotNull
  @Override
  public TypeScriptMappedTypeParameterStub createStub(@NotNull TypeScriptMappedTypeParameter psi, StubElement parentStub) {
    return new TypeScriptMappedTypeParameterStubImpl(psi, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptMappedTypeParameterImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptMappedTypeParameterStub deserialize(@NotNull StubInputStream dataStream,
                                                       StubElement parentStub) throws IOException {
    return new TypeScriptMappedTypeParameterStubImpl(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull TypeScriptMappedTypeParameter psi) {
    // Answers false for every mapped type parameter, whatever its content, so the base type's
    // symbol-indexing check is negative for all of them.
    return false;
  }
}
