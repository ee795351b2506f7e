/*
 * Element type for TypeScript function signatures, built on the type-member element type. The
 * debug name is a constructor argument rather than fixed, so more than one instance can exist.
 * Each instance passes itself into the stubs it creates, so a stub records the exact element type
 * that produced it, whether it was built from PSI or read from a stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptFunctionSignatureStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFunctionSignatureElementType extends
    TypeScriptTypeMemberElementType<TypeScriptFunctionSignatureStub, TypeScriptFunctionSignature> {
  public TypeScriptFunctionSignatureElementType(final String debugName) {
    super(debugName);
  }

  @Override
  @NotNull
  public TypeScriptFunctionSignatureStub createStub(@NotNull TypeScriptFunctionSignature psi, final StubElement parentStub) {
    return new TypeScriptFunctionSignatureStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptFunctionSignatureImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptFunctionSignatureStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub)
    throws IOException {
    // Passing this, as createStub does, keeps deserialized stubs tied to the same element type
    // instance as freshly built ones.
    return new TypeScriptFunctionSignatureStubImpl(dataStream, parentStub, this);
  }
}
