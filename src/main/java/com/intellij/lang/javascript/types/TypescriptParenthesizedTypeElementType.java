/*
 * Registers the stub element type for a parenthesized TypeScript type and links its three forms:
 * construct wraps a parsed AST node in the PSI implementation, createStub builds a stub from that
 * PSI element, and deserialize rebuilds a stub when stubs are read back from the index stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParenthesizedTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptParenthesizedTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptParenthesizedTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypescriptParenthesizedTypeElementType extends TypeScriptTypeElementType<TypeScriptParenthesizedTypeStub, TypeScriptParenthesizedType> {

  public TypescriptParenthesizedTypeElementType() {
    // Passes the element type's debug name to the shared TypeScript type element base.
    super("PARENTHESIZED");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptParenthesizedTypeImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptParenthesizedTypeStub createStub(@NotNull TypeScriptParenthesizedType psi, StubElement parentStub) {
    // The stub is built from the PSI element and linked to its parent stub.
    return new TypeScriptParenthesizedTypeStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public TypeScriptParenthesizedTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads nothing from the stream, so the restored stub is built from its parent link alone.
    return new TypeScriptParenthesizedTypeStubImpl(parentStub);
  }
}
