package com.intellij.psi.css;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "url(...)".
 */
public interface CssUri extends CssElement {
  /**
   * The address, unquoted.
   */
  @NotNull
  String getValue();

  /**
   * The string or raw address token between the parentheses.
   */
  @Nullable
  PsiElement getValueElement();

  /**
   * Gives the url() a new address; returns the new value element.
   */
  @Nullable
  PsiElement setValue(@NotNull String value) throws IncorrectOperationException;
}
