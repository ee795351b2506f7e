/*
 * Element type for TypeScript union and intersection types, which share the one node type
 * UNION_OR_INTERSECTION_TYPE. Stubs come from a PSI element in createStub or from serialized data
 * in deserialize, and both carry this element type. construct wraps the AST node in the PSI
 * implementation.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptUnionOrIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptUnionOrIntersectionTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptUnionOrIntersectionTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptUnionOrIntersectionTypeElementType
  extends TypeScriptTypeElementType<TypeScriptUnionOrIntersectionTypeStub, TypeScriptUnionOrIntersectionType> {

  public TypeScriptUnionOrIntersectionTypeElementType() {
    // One element type and name cover both the union and the intersection forms, and this class
    // itself makes no distinction between them.
    super("UNION_OR_INTERSECTION_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptUnionOrIntersectionTypeStub createStub(@NotNull TypeScriptUnionOrIntersectionType psi, StubElement parentStub) {
    return new TypeScriptUnionOrIntersectionTypeStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptUnionOrIntersectionTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub)
    throws IOException {
    return new TypeScriptUnionOrIntersectionTypeStubImpl(dataStream, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptUnionOrIntersectionTypeImpl(node);
  }
}
