package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * An implicit element that stands for a declaration written elsewhere; navigation, rename and
 * documentation go to that explicit element.
 */
public interface TypeScriptProxyImplicitElement extends JSImplicitElement {
  /**
   * May be null; navigation and rename then have no explicit element to go to.
   */
  @Nullable
  PsiElement getExplicitElement();
}
