/*
 * Gives type-argument lists their PSI class and a stub, and, as a TypeScriptTypeElementType,
 * places them among the stubbed type expressions. The debug name comes from the caller, so one
 * class can back more than one element type. createStub and deserialize pass this element type to
 * the stub, keeping stubs built from PSI and stubs read from storage under the same type.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeArgumentListImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTypeArgumentListStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type arguments of a generic type or call, "&lt;A, B&gt;".
 */
public class TypeScriptTypeArgumentListElementType
  extends TypeScriptTypeElementType<TypeScriptTypeArgumentListStub, TypeScriptTypeArgumentList> {
  public TypeScriptTypeArgumentListElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  @Override
  @NotNull
  public TypeScriptTypeArgumentListStub createStub(@NotNull TypeScriptTypeArgumentList psi, StubElement parentStub) {
    return new TypeScriptTypeArgumentListStubImpl(psi, parentStub, this);
  }

  @Override
  @Nullable
  public PsiElement construct(ASTNode node) {
    // A new list PSI element is returned for every node; no node yields null.
    return new TypeScriptTypeArgumentListImpl(node);
  }

  @Override
  @NotNull
  public TypeScriptTypeArgumentListStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptTypeArgumentListStubImpl(dataStream, parentStub, this);
  }
}
