/*
 * Element type for object type literals in TypeScript type expressions. construct wraps a parsed
 * AST node in the object-type PSI, and createStub copies a PSI element into an object-type stub.
 * deserialize rebuilds that stub from a StubInputStream, and each stub is created with this
 * element type as its type.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptObjectTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptObjectTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptObjectTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptObjectTypeElementType
  extends TypeScriptTypeElementType<TypeScriptObjectTypeStub, TypeScriptObjectType> {

  public TypeScriptObjectTypeElementType() {
    super("OBJECT_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptObjectTypeStub createStub(@NotNull TypeScriptObjectType psi, StubElement parentStub) {
    return new TypeScriptObjectTypeStubImpl(psi, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // The node is wrapped as given; construct does not check the node's element type first.
    return new TypeScriptObjectTypeImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptObjectTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub)
    throws IOException {
    return new TypeScriptObjectTypeStubImpl(dataStream, parentStub, this);
  }
}
