package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A proxy that also keeps the element it was made from, so the original can be unwrapped.
 */
public interface TypeScriptProxyImplicitElementWithBackingItem extends TypeScriptProxyImplicitElement {
  /**
   * Never null, unlike the explicit element, so unwrapping always yields an element.
   */
  @NotNull
  PsiElement getBackingElement();
}
