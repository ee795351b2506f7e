/*
 * Stub-backed selector suffix for a class selector. It only fixes its suffix type as CLASS;
 * everything else comes from CssSelectorSuffixImpl.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * The element of a class selector, ".name".
 */
public class CssClassImpl extends CssSelectorSuffixImpl implements CssClass {
  /**
   * One constructor builds the element from a stub with no tree; the other builds it from a parsed
   * node.
   */
  public CssClassImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssClassImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public CssSelectorSuffixType getType() {
    return CssSelectorSuffixType.CLASS;
  }
}
