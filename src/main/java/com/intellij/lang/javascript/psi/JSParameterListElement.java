package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * An element of a parameter list: a parameter or a destructuring pattern.
 */
public interface JSParameterListElement extends JSParameterItem, JSInitializerOwner, JSTypeDeclarationOwner {
  JSParameterListElement[] EMPTY_ARRAY = new JSParameterListElement[0];

  /**
   * The function that owns the parameter list, or null when there is none.
   */
  @Nullable
  JSFunction getDeclaringFunction();

  @Nullable
  PsiElement getDeclarationElement();
}
