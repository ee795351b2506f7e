/*
 * Describes how TypeScript enum declarations enter and leave the stub tree. createStub turns a
 * parsed TypeScriptEnum into a TypeScriptEnumStubImpl under its parent stub, and deserialize
 * rebuilds the same stub class from a StubInputStream. construct wraps a raw AST node in a
 * TypeScriptEnumImpl.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptEnumStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptEnumElementType extends JSStubElementType<TypeScriptEnumStub, TypeScriptEnum> {
  public TypeScriptEnumElementType() {
    // The string goes to the base stub element type as this type's identifier, so renaming it
    // gives the type a different identity.
    super("TYPESCRIPT_ENUM");
  }

  @NotNull
  @Override
  public TypeScriptEnumStub createStub(@NotNull final TypeScriptEnum psi, final StubElement parentStub) {
    // Built from the live PSI enum and attached under parentStub; unlike the field and export
    // types, no element type is handed to the stub.
    return new TypeScriptEnumStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(final ASTNode node) {
    return new TypeScriptEnumImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptEnumStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Reads the stub back from the stream; a failed read ends in IOException.
    return new TypeScriptEnumStubImpl(dataStream, parentStub);
  }
}
