/*
 * Element type for pseudo-elements in the stub tree. createStub copies the element's name from the
 * PSI into a CssNamedStub, serialize writes that one name, and deserialize reads it back into a
 * new stub under the given parent. createPsi builds CssPseudoElementImpl from a stub, and
 * createElement builds it from a parsed tree node.
 */
package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssPseudoElement;
import com.intellij.psi.css.impl.CssPseudoElementImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a pseudo-element; the stub keeps its name.
 */
public class CssPseudoElementStubElementType extends CssStubElementType<CssNamedStub, CssPseudoElement> {
  public CssPseudoElementStubElementType() {
    // Through the base class, the debug name also forms the external id, which is
    // "css.CSS_PSEUDO_ELEMENT".
    super("CSS_PSEUDO_ELEMENT");
  }

  @Override
  public CssPseudoElement createPsi(@NotNull CssNamedStub stub) {
    return new CssPseudoElementImpl(stub, this);
  }

  @NotNull
  @Override
  public CssPseudoElement createElement(@NotNull ASTNode node) {
    return new CssPseudoElementImpl(node);
  }

  @NotNull
  @Override
  public CssNamedStub createStub(@NotNull CssPseudoElement psi, StubElement parentStub) {
    return new CssNamedStub(parentStub, this, psi.getName());
  }

  @Override
  public void serialize(@NotNull CssNamedStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // Must mirror deserialize: exactly one name is written here and exactly one is read there,
    // because the stream carries no field markers.
    dataStream.writeName(stub.getName());
  }

  @NotNull
  @Override
  public CssNamedStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new CssNamedStub(parentStub, this, dataStream.readNameString());
  }
}
