package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssCustomMixin;
import com.intellij.psi.css.impl.CssCustomMixinImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a custom property set to a block; the stub keeps its name.
 */
public class CssCustomMixinStubElementType extends CssStubElementType<CssNamedStub, CssCustomMixin> {
  public CssCustomMixinStubElementType() {
    super("CSS_CUSTOM_MIXIN");
  }

  @Override
  public CssCustomMixin createPsi(@NotNull CssNamedStub stub) {
    return new CssCustomMixinImpl(stub, this);
  }

  @NotNull
  @Override
  public CssCustomMixin createElement(@NotNull ASTNode node) {
    return new CssCustomMixinImpl(node);
  }

  @NotNull
  @Override
  public CssNamedStub createStub(@NotNull CssCustomMixin psi, StubElement parentStub) {
    // Kept in the stub so the name is read without parsing the file.
    return new CssNamedStub(parentStub, this, psi.getName());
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
