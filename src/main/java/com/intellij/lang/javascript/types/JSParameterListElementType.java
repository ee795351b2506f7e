/*
 * Describes the stub element type for a JavaScript parameter list, with JSParameterListImpl as the
 * PSI built from AST nodes and JSParameterListStubImpl as the stub built from PSI or read from a
 * stream. Whether a list gets a stub is not decided by the list itself but handed up to the node
 * that contains it.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSParameterListImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSParameterListStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSParameterListElementType extends JSStubElementType<JSParameterListStub, JSParameterList> {
  public JSParameterListElementType() {
    this("PARAMETER_LIST");
  }

  /**
   * Protected, so only this class and its subclasses can choose a debug name other than
   * PARAMETER_LIST.
   */
  protected JSParameterListElementType(String debugName) {
    super(debugName);
  }

  @Override
  @NotNull
  public JSParameterListStub createStub(@NotNull JSParameterList psi, StubElement parentStub) {
    return new JSParameterListStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new JSParameterListImpl(node);
  }

  @Override
  @NotNull
  public JSParameterListStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSParameterListStubImpl(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldCreateStub(final ASTNode node) {
    // The list gets a stub only when its parent node's type is itself a stub element type and that
    // type would stub the parent. A list under a stubbed parent is kept, and one under a parent of
    // a non-stub type returns false at once.
    ASTNode treeParent = node.getTreeParent();
    IElementType parentType = treeParent.getElementType();
    return parentType instanceof IStubElementType &&
           ((IStubElementType)parentType).shouldCreateStub(treeParent);
  }
}
