/*
 * Stub-backed selector suffix for an id selector. The name comes from the stub when one exists,
 * otherwise from the hash token with its '#' removed. Renaming rewrites that token's text in
 * place.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssIdSelector;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The element of an id selector, "#name": one hash token whose text after '#' is the id.
 */
public class CssIdSelectorImpl extends CssSelectorSuffixImpl implements CssIdSelector {
  public CssIdSelectorImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssIdSelectorImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Nullable
  @Override
  public String getName() {
    CssNamedStub stub = getStub();
    // Whenever a stub exists, its name is returned as is, even null, without loading the tree.
    if (stub != null) return stub.getName();
    ASTNode hash = getNode().findChildByType(CssElementTypes.CSS_HASH);
    // "#main" gives "main"; a lone "#" of length 1 gives null.
    return hash != null && hash.getTextLength() > 1 ? hash.getText().substring(1) : null;
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // The '#' is added here, so callers pass the bare name. Without a hash leaf nothing changes,
    // and this element is still returned.
    ASTNode hash = getNode().findChildByType(CssElementTypes.CSS_HASH);
    if (hash instanceof LeafElement) {
      ((LeafElement)hash).replaceWithText("#" + name);
    }
    return this;
  }

  @NotNull
  @Override
  public CssSelectorSuffixType getType() {
    // Fixes the suffix type as ID.
    return CssSelectorSuffixType.ID;
  }
}
