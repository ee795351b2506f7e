package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssPseudoClass;
import com.intellij.psi.css.impl.CssPseudoClassImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a pseudo-class; the stub keeps its name.
 */
public class CssPseudoClassStubElementType extends CssStubElementType<CssNamedStub, CssPseudoClass> {
  public CssPseudoClassStubElementType() {
    super("CSS_PSEUDO_CLASS");
  }

  @Override
  public CssPseudoClass createPsi(@NotNull CssNamedStub stub) {
    return new CssPseudoClassImpl(stub, this);
  }

  @NotNull
  @Override
  public CssPseudoClass createElement(@NotNull ASTNode node) {
    return new CssPseudoClassImpl(node);
  }

  @NotNull
  @Override
  public CssNamedStub createStub(@NotNull CssPseudoClass psi, StubElement parentStub) {
    // Keeps the pseudo-class name in the stub, so it can be read from the stub without a tree
    // node.
    return new CssNamedStub(parentStub, this, psi.getName());
  }

  @Override
  public void serialize(@NotNull CssNamedStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // The name is the only stub data. Deserialize must read exactly this one name back.
    dataStream.writeName(stub.getName());
  }

  @NotNull
  @Override
  public CssNamedStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Pairs with writeName in serialize. A change to either side needs the same change here.
    return new CssNamedStub(parentStub, this, dataStream.readNameString());
  }
}
