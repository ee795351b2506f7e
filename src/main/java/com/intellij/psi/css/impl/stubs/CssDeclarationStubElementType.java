package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.impl.CssDeclarationImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a declaration; the stub keeps the property name.
 */
public class CssDeclarationStubElementType extends CssStubElementType<CssNamedStub, CssDeclaration> {
  public CssDeclarationStubElementType() {
    super("CSS_DECLARATION");
  }

  @Override
  public CssDeclaration createPsi(@NotNull CssNamedStub stub) {
    return new CssDeclarationImpl(stub, this);
  }

  @NotNull
  @Override
  public CssDeclaration createElement(@NotNull ASTNode node) {
    return new CssDeclarationImpl(node);
  }

  @NotNull
  @Override
  public CssNamedStub createStub(@NotNull CssDeclaration psi, StubElement parentStub) {
    // The stub's name is the property name, "color" for "color: red".
    return new CssNamedStub(parentStub, this, psi.getPropertyName());
  }

  @Override
  public void serialize(@NotNull CssNamedStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // Written as one name; deserialize must read exactly this.
    dataStream.writeName(stub.getName());
  }

  @NotNull
  @Override
  public CssNamedStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads back what serialize wrote; change both together.
    return new CssNamedStub(parentStub, this, dataStream.readNameString());
  }
}
