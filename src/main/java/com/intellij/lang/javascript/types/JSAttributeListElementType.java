/*
 * Defines the stub element type for attribute lists, building JSAttributeListImpl PSI and
 * JSAttributeListStubImpl stubs from PSI or a stub stream, with this element type passed to each
 * stub. Stubs are created only when StubTreeUtil's parent check passes. A named constructor lets
 * the same PSI, stub and stub-decision behaviour be registered under a different debug name.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSAttributeListStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSAttributeListElementType extends JSStubElementType<JSAttributeListStub, JSAttributeList> {
  public JSAttributeListElementType() {
    // ATTRIBUTE_LIST is the default debug name. The second constructor takes any name, which must
    // not be null.
    super("ATTRIBUTE_LIST");
  }

  public JSAttributeListElementType(@NotNull String name) {
    super(name);
  }

  @NotNull
  @Override
  public JSAttributeListStub createStub(@NotNull JSAttributeList psi, StubElement parentStub) {
    return new JSAttributeListStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new JSAttributeListImpl(node);
  }

  @NotNull
  @Override
  public JSAttributeListStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSAttributeListStubImpl(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    return StubTreeUtil.checkParentStubShouldCreate(node);
  }
}
