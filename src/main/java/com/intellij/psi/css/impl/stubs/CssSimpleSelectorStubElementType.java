/*
 * Element type for simple selectors. createStub stores the element name from getElementName in a
 * CssNamedStub, serialize writes that name and deserialize reads it back under the parent.
 * createPsi and createElement build CssSimpleSelectorImpl from a stub or from a node, so reading
 * the stored name does not require parsing the file.
 */
package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.impl.CssSimpleSelectorImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a simple selector; the stub keeps its element name.
 */
public class CssSimpleSelectorStubElementType extends CssStubElementType<CssNamedStub, CssSimpleSelector> {
  public CssSimpleSelectorStubElementType() {
    super("CSS_SIMPLE_SELECTOR");
  }

  @Override
  public CssSimpleSelector createPsi(@NotNull CssNamedStub stub) {
    return new CssSimpleSelectorImpl(stub, this);
  }

  @NotNull
  @Override
  public CssSimpleSelector createElement(@NotNull ASTNode node) {
    return new CssSimpleSelectorImpl(node);
  }

  @NotNull
  @Override
  public CssNamedStub createStub(@NotNull CssSimpleSelector psi, StubElement parentStub) {
    // The stub keeps the element name, not getName, unlike the pseudo-element and pseudo-page
    // types.
    return new CssNamedStub(parentStub, this, psi.getElementName());
  }

  @Override
  public void serialize(@NotNull CssNamedStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // The one value written here is the one value deserialize reads.
    dataStream.writeName(stub.getName());
  }

  @NotNull
  @Override
  public CssNamedStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new CssNamedStub(parentStub, this, dataStream.readNameString());
  }
}
