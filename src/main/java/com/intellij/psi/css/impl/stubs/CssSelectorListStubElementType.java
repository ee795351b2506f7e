/*
 * Element type for a ruleset's selector list, stored as a data-free CssStub that only records its
 * place in the stub tree. serialize and deserialize move no data, so deserializing simply creates
 * a new CssStub under the parent. createPsi and createElement both yield a CssSelectorListImpl.
 */
package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssSelectorList;
import com.intellij.psi.css.impl.CssSelectorListImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * The type of the selector list of a ruleset.
 */
public class CssSelectorListStubElementType extends CssStubElementType<CssStub, CssSelectorList> {
  public CssSelectorListStubElementType() {
    super("CSS_SELECTOR_LIST");
  }

  @Override
  public CssSelectorList createPsi(@NotNull CssStub stub) {
    return new CssSelectorListImpl(stub, this);
  }

  @NotNull
  @Override
  public CssSelectorList createElement(@NotNull ASTNode node) {
    return new CssSelectorListImpl(node);
  }

  @NotNull
  @Override
  public CssStub createStub(@NotNull CssSelectorList psi, StubElement parentStub) {
    return new CssStub(parentStub, this);
  }

  /**
   * Nothing goes into the stream, which matches deserialize reading nothing.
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
