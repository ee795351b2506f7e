package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * An element whose type is computed and cached.
 */
public interface JSTypeInfoOwner extends PsiElement {
  @Nullable
  JSType getJSType();
}
