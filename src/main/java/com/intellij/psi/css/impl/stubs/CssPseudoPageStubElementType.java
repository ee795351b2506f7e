/*
 * Element type for the pseudo-page of @page in the stub tree. The stub keeps the name taken from
 * the PSI, serialize writes it and deserialize reads it back, so both ends of the stream agree on
 * one name. Both createPsi and createElement return a CssPseudoPageImpl typed as
 * CssSelectorSuffix, from a stub or from a node.
 */
package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.impl.CssPseudoPageImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a pseudo-page of @page; the stub keeps its name.
 */
public class CssPseudoPageStubElementType extends CssStubElementType<CssNamedStub, CssSelectorSuffix> {
  public CssPseudoPageStubElementType() {
    // The external id becomes "css.CSS_PSEUDO_PAGE" through getExternalId in the base class.
    super("CSS_PSEUDO_PAGE");
  }

  @Override
  public CssSelectorSuffix createPsi(@NotNull CssNamedStub stub) {
    return new CssPseudoPageImpl(stub, this);
  }

  @NotNull
  @Override
  public CssSelectorSuffix createElement(@NotNull ASTNode node) {
    return new CssPseudoPageImpl(node);
  }

  @NotNull
  @Override
  public CssNamedStub createStub(@NotNull CssSelectorSuffix psi, StubElement parentStub) {
    return new CssNamedStub(parentStub, this, psi.getName());
  }

  @Override
  public void serialize(@NotNull CssNamedStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // Must stay in step with deserialize, which reads exactly one name string.
    dataStream.writeName(stub.getName());
  }

  @NotNull
  @Override
  public CssNamedStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new CssNamedStub(parentStub, this, dataStream.readNameString());
  }
}
