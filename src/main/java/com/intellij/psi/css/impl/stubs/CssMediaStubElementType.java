package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssMedia;
import com.intellij.psi.css.impl.CssMediaImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a @media rule.
 */
public class CssMediaStubElementType extends CssStubElementType<CssStub, CssMedia> {
  public CssMediaStubElementType() {
    // The external id is built from this type's string form, so renaming the debug name changes
    // the stored id.
    super("CSS_MEDIA");
  }

  @Override
  public CssMedia createPsi(@NotNull CssStub stub) {
    return new CssMediaImpl(stub, this);
  }

  @NotNull
  @Override
  public CssMedia createElement(@NotNull ASTNode node) {
    return new CssMediaImpl(node);
  }

  @NotNull
  @Override
  public CssStub createStub(@NotNull CssMedia psi, StubElement parentStub) {
    return new CssStub(parentStub, this);
  }

  /**
   * Nothing is written because the stub carries no data. Deserialize reads nothing back, and the
   * two must stay in step.
   */
  @Override
  public void serialize(@NotNull CssStub stub, @NotNull StubOutputStream dataStream) {
  }

  @NotNull
  @Override
  public CssStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) {
    return new CssStub(parentStub, this);
  }
}
