/*
 * Connects TypeScript type-parameter lists to the stub tree. A list's stub can be built from its
 * PSI or read back from a stub stream, and construct wraps an AST node as PSI. Both stub
 * constructors receive this element type, and stub creation is made conditional through a shared
 * helper.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterListImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterListStub;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTypeParameterListStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParameterListElementType extends JSStubElementType<TypeScriptTypeParameterListStub, TypeScriptTypeParameterList> {

  public TypeScriptTypeParameterListElementType() {
    super("TYPE_PARAMETER_LIST");
  }

  @NotNull
  @Override
  public TypeScriptTypeParameterListStub createStub(@NotNull TypeScriptTypeParameterList psi, StubElement parentStub) {
    return new TypeScriptTypeParameterListStubImpl(psi, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptTypeParameterListImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptTypeParameterListStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptTypeParameterListStubImpl(dataStream, parentStub, this);
  }

  /**
   * Defers to StubTreeUtil.checkParentStubShouldCreate, so a list gets a stub only when that
   * helper's check on the node passes. When the check fails, the list exists only as AST and PSI.
   */
  @Override
  public boolean shouldCreateStub(final ASTNode node) {
    return StubTreeUtil.checkParentStubShouldCreate(node);
  }
}
