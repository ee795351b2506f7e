/*
 * Pseudo-class element that can be built from its stub or from its syntax node; the name,
 * arguments and descriptors come from CssPseudoSelectorImpl, and this class only fixes the suffix
 * type as PSEUDO_CLASS.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssPseudoClass;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * The element of a pseudo-class, ":hover".
 */
public class CssPseudoClassImpl extends CssPseudoSelectorImpl implements CssPseudoClass {
  public CssPseudoClassImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssPseudoClassImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public CssSelectorSuffixType getType() {
    return CssSelectorSuffixType.PSEUDO_CLASS;
  }
}
