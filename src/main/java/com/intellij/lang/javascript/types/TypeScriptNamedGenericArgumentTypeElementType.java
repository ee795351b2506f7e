/*
 * Element type for named generic arguments in TypeScript type expressions, built on
 * TypeScriptTypeElementType rather than directly on JSStubElementType. construct turns a parsed
 * node into PSI, createStub captures a PSI element as a stub, and deserialize restores that stub
 * from a StubInputStream. Both stub paths use the same implementation class and receive this
 * element type.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNamedGenericArgumentType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNamedGenericArgumentTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptNamedGenericArgumentTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptNamedGenericArgumentTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNamedGenericArgumentTypeElementType
  extends TypeScriptTypeElementType<TypeScriptNamedGenericArgumentTypeStub, TypeScriptNamedGenericArgumentType> {

  public TypeScriptNamedGenericArgumentTypeElementType() {
    // Fixed debug name for this element type, handed to the base class.
    super("NAMED_GENERIC_ARG");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptNamedGenericArgumentTypeImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptNamedGenericArgumentTypeStub deserialize(@NotNull StubInputStream dataStream,
                                                        StubElement parentStub) throws IOException {
    // The stub implementation does all reading from the stream; this method only supplies the
    // parent stub and this element type.
    return new TypeScriptNamedGenericArgumentTypeStubImpl(dataStream, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptNamedGenericArgumentTypeStub createStub(@NotNull TypeScriptNamedGenericArgumentType psi, StubElement parentStub) {
    return new TypeScriptNamedGenericArgumentTypeStubImpl(psi, parentStub, this);
  }
}
