package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * An element that may carry an explicit type.
 */
public interface JSTypeDeclarationOwner extends JSTypeOwner {
  /**
   * Null when no type is written for the element.
   */
  @Nullable
  PsiElement getTypeElement();
}
