/*
 * Connects a TypeScript type alias declaration with its PSI implementation and its stub. During
 * indexing createStub turns the parsed alias into a stub under its parent stub; deserialize
 * rebuilds that stub from the stored stream, and construct wraps an AST node into the alias PSI.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAliasImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeAliasStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTypeAliasStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub element type of a TypeScript type alias, "type Name = ...".
 */
public class TypeScriptTypeAliasElementType extends JSStubElementType<TypeScriptTypeAliasStub, TypeScriptTypeAlias> {
  public TypeScriptTypeAliasElementType() {
    // The debug name identifies this element type in debug output.
    super("TYPESCRIPT_TYPE_ALIAS");
  }

  @Override
  @NotNull
  public TypeScriptTypeAliasStub createStub(@NotNull TypeScriptTypeAlias psi, StubElement parentStub) {
    return new TypeScriptTypeAliasStubImpl(psi, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    // Each node of this type gets a new alias PSI wrapper here.
    return new TypeScriptTypeAliasImpl(node);
  }

  @Override
  @NotNull
  public TypeScriptTypeAliasStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads the fields in the order the stub writes them.
    return new TypeScriptTypeAliasStubImpl(dataStream, parentStub);
  }
}
