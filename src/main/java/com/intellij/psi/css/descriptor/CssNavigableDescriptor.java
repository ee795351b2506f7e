package com.intellij.psi.css.descriptor;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * A descriptor that comes from a declaration in the project (a custom property, a mixin), which
 * navigation and completion can point at.
 */
public interface CssNavigableDescriptor extends CssElementDescriptor {
  /**
   * Null when there is no element to point at.
   */
  @Nullable
  PsiElement getElement();
}
