/*
 * Connects the INDEXED_ACCESS_TYPE node to its PSI and stub classes, so indexed access types
 * appear in the stub tree. Unlike most sibling types, both stub paths build an identical stub from
 * only the parent and this element type. createStub ignores the PSI, and deserialize reads nothing
 * from the stream. construct gives the PSI element when the AST is loaded.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptIndexedAccessTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexedAccessTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptIndexedAccessTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptIndexedAccessTypeElementType
  extends TypeScriptTypeElementType<TypeScriptIndexedAccessTypeStub, TypeScriptIndexedAccessType> {
  public TypeScriptIndexedAccessTypeElementType() {
    super("INDEXED_ACCESS_TYPE");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptIndexedAccessTypeImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptIndexedAccessTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Nothing is taken from dataStream, which matches createStub, so a stub read back from the
    // stream is the same as a freshly built one.
    return new TypeScriptIndexedAccessTypeStubImpl(parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptIndexedAccessTypeStub createStub(@NotNull TypeScriptIndexedAccessType psi, StubElement parentStub) {
    // psi is not consulted, so the stub holds no content of its own; its children carry the
    // details.
    return new TypeScriptIndexedAccessTypeStubImpl(parentStub, this);
  }
}
