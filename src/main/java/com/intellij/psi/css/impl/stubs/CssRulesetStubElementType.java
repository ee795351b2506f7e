/*
 * Element type for a ruleset whose stub holds no data and only keeps its position in the stub
 * tree. serialize writes nothing and deserialize reads nothing, rebuilding a plain CssStub under
 * the parent. Both factories create a CssRulesetImpl, one from a stub and one from a node.
 */
package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.impl.CssRulesetImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a ruleset.
 */
public class CssRulesetStubElementType extends CssStubElementType<CssStub, CssRuleset> {
  public CssRulesetStubElementType() {
    super("CSS_RULESET");
  }

  @Override
  public CssRuleset createPsi(@NotNull CssStub stub) {
    return new CssRulesetImpl(stub, this);
  }

  @NotNull
  @Override
  public CssRuleset createElement(@NotNull ASTNode node) {
    return new CssRulesetImpl(node);
  }

  @NotNull
  @Override
  public CssStub createStub(@NotNull CssRuleset psi, StubElement parentStub) {
    return new CssStub(parentStub, this);
  }

  /**
   * Empty on purpose of symmetry with deserialize; adding a write here requires the same read
   * there.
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
