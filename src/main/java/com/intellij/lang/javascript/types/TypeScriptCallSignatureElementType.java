/*
 * Gives call-signature members of object types and interfaces their PSI class and stub. Through
 * TypeScriptTypeMemberElementType it is grouped with the other type-member element types.
 * createStub builds the stub from a parsed signature, deserialize builds one from stored data, and
 * both pass this element type to the stub.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptCallSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptCallSignatureStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptCallSignatureStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A call signature member of an object type or interface, "(x: T): R".
 */
public class TypeScriptCallSignatureElementType
  extends TypeScriptTypeMemberElementType<TypeScriptCallSignatureStub, TypeScriptCallSignature> {
  public TypeScriptCallSignatureElementType() {
    super("CALL_SIGNATURE");
  }

  @Override
  @NotNull
  public TypeScriptCallSignatureStub createStub(@NotNull TypeScriptCallSignature psi, StubElement parentStub) {
    // The stub is given this element type so it knows which type produced it.
    return new TypeScriptCallSignatureStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptCallSignatureImpl(node);
  }

  @Override
  @NotNull
  public TypeScriptCallSignatureStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptCallSignatureStubImpl(dataStream, parentStub, this);
  }
}
