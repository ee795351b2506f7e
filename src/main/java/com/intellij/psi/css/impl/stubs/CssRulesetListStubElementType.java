/*
 * Element type for the ruleset list. Its stub carries no data: serialize writes nothing and
 * deserialize only rebuilds an empty CssStub under the parent, so the stub just marks the list's
 * place in the stub tree. createPsi and createElement give a CssRulesetListImpl, from a stub or
 * from a node.
 */
package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssRulesetList;
import com.intellij.psi.css.impl.CssRulesetListImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * The type of the ruleset list.
 */
public class CssRulesetListStubElementType extends CssStubElementType<CssStub, CssRulesetList> {
  public CssRulesetListStubElementType() {
    super("CSS_RULESET_LIST");
  }

  @Override
  public CssRulesetList createPsi(@NotNull CssStub stub) {
    return new CssRulesetListImpl(stub, this);
  }

  @NotNull
  @Override
  public CssRulesetList createElement(@NotNull ASTNode node) {
    return new CssRulesetListImpl(node);
  }

  @NotNull
  @Override
  public CssStub createStub(@NotNull CssRulesetList psi, StubElement parentStub) {
    return new CssStub(parentStub, this);
  }

  /**
   * Writes nothing, so any field added here needs a matching read in deserialize, in the same
   * order.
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
