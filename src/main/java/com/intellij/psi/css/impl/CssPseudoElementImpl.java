/*
 * Pseudo-element element that can be built from its stub or from its syntax node; the name,
 * arguments and descriptors come from CssPseudoSelectorImpl, and this class only fixes the suffix
 * type as PSEUDO_ELEMENT.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssPseudoElement;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * The element of a pseudo-element, "::before".
 */
public class CssPseudoElementImpl extends CssPseudoSelectorImpl implements CssPseudoElement {
  public CssPseudoElementImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssPseudoElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public CssSelectorSuffixType getType() {
    return CssSelectorSuffixType.PSEUDO_ELEMENT;
  }
}
