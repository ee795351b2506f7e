/*
 * Connects the INDEX_SIGNATURE node to its PSI and stub classes, as one kind of member of a
 * TypeScript type body. createStub builds the stub from PSI during indexing. deserialize rebuilds
 * it from the stream beneath its parent. construct creates the PSI element over an AST node once
 * the full tree is needed.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptIndexSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexSignatureStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptIndexSignatureStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptIndexSignatureElementType
  extends TypeScriptTypeMemberElementType<TypeScriptIndexSignatureStub, TypeScriptIndexSignature> {
  public TypeScriptIndexSignatureElementType() {
    super("INDEX_SIGNATURE");
  }

  @NotNull
  @Override
  public TypeScriptIndexSignatureStub createStub(@NotNull TypeScriptIndexSignature psi, StubElement parentStub) {
    // The new stub copies what it needs from psi and is linked under parentStub.
    return new TypeScriptIndexSignatureStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public TypeScriptIndexSignature construct(ASTNode node) {
    // The return type is narrowed from PsiElement to TypeScriptIndexSignature, so callers get the
    // typed element without a cast.
    return new TypeScriptIndexSignatureImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptIndexSignatureStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptIndexSignatureStubImpl(dataStream, parentStub);
  }
}
