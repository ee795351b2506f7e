/*
 * Defines the stub element type for attributes. It turns AST nodes into JSAttributeImpl and builds
 * JSAttributeStubImpl stubs from either a JSAttribute element or a stub stream, passing this
 * element type in both cases. shouldCreateStub is not overridden, so whether attributes are
 * stubbed follows the JSStubElementType default.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSAttributeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSAttributeElementType extends JSStubElementType<JSAttributeStub, JSAttribute> {
  public JSAttributeElementType() {
    super("ATTRIBUTE");
  }

  @NotNull
  @Override
  public JSAttributeStub createStub(@NotNull JSAttribute psi, StubElement parentStub) {
    return new JSAttributeStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    // construct is not marked nullable here and always returns a new JSAttributeImpl.
    return new JSAttributeImpl(node);
  }

  @NotNull
  @Override
  public JSAttributeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSAttributeStubImpl(dataStream, parentStub, this);
  }
}
