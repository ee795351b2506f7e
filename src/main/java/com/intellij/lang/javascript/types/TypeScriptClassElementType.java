/*
 * Supplies PSI and stubs for TypeScript class declarations and is the base of TypeScript class
 * expressions, which inherit createStub and deserialize and override only construct. Because the
 * debug name comes from the constructor, one class can serve several element type instances.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptClassStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A TypeScript class declaration; the debug name is given by the caller.
 */
public class TypeScriptClassElementType extends JSClassElementTypeBase<TypeScriptClass, TypeScriptClassStub> {
  public TypeScriptClassElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  @NotNull
  public TypeScriptClassStub createStub(@NotNull TypeScriptClass psi, StubElement parentStub) {
    // Passing this rather than a fixed type means a class-expression type that inherits this
    // method yields stubs tied to itself.
    return new TypeScriptClassStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptClassImpl(node);
  }

  @Override
  @NotNull
  public TypeScriptClassStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptClassStubImpl(dataStream, parentStub, this);
  }
}
