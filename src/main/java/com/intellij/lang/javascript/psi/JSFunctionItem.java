package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function as the type evaluation sees it, whether declared in the tree or implicit.
 */
public interface JSFunctionItem extends JSPsiElementBase {
  /**
   * Never null; JSFunction narrows these to parameter list elements and to plain parameters.
   */
  @NotNull
  JSParameterItem[] getParameters();

  @NotNull
  JSParameterItem[] getParameterVariables();

  @Nullable
  JSType getReturnType();

  boolean isGetProperty();

  boolean isSetProperty();

  boolean isReferencesArguments();

  /**
   * These defaults suit implicit functions.
   */
  default boolean isGenerator() {
    return false;
  }

  default boolean isOverride() {
    return false;
  }

  @Nullable
  default PsiElement getReturnTypeElement() {
    return null;
  }
}
