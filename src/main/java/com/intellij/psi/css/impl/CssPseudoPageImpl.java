/*
 * Pseudo-page element of @page, built from its stub or its syntax node; it takes its name from the
 * name token through CssSelectorSuffixImpl and only fixes the suffix type as PSEUDO_PAGE.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * The element of a pseudo-page of @page, ":first".
 */
public class CssPseudoPageImpl extends CssSelectorSuffixImpl implements CssSelectorSuffix {
  public CssPseudoPageImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssPseudoPageImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public CssSelectorSuffixType getType() {
    return CssSelectorSuffixType.PSEUDO_PAGE;
  }
}
