/*
 * Element type for TypeScript type predicates, built on TypeScriptTypeElementType rather than
 * directly on JSStubElementType. createStub and deserialize both build
 * TypeScriptTypePredicateStubImpl with this element type attached, one from a live PSI element and
 * one from serialized stub data. construct produces the PSI implementation for an AST node.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypePredicateImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypePredicateStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTypePredicateStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypePredicateElementType extends TypeScriptTypeElementType<TypeScriptTypePredicateStub, TypeScriptTypePredicate> {
  public TypeScriptTypePredicateElementType() {
    super("TYPE_PREDICATE");
  }

  @NotNull
  @Override
  public TypeScriptTypePredicateStub createStub(@NotNull TypeScriptTypePredicate psi, StubElement parentStub) {
    // Passing this is the same as in deserialize, so stubs made from PSI and stubs read from a
    // stream carry the same element type.
    return new TypeScriptTypePredicateStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptTypePredicateStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub)
    throws IOException {
    return new TypeScriptTypePredicateStubImpl(dataStream, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptTypePredicateImpl(node);
  }
}
