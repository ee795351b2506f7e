package com.intellij.psi.css;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.css.descriptor.CssFunctionDescriptor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function call in a value: "rgb(0, 0, 0)", "calc(1px + 2em)".
 */
public interface CssFunction extends CssValueOwner, CssDescriptorOwner, PsiNameIdentifierOwner {
  @NotNull
  @Override
  String getName();

  /**
   * Narrows the owner's result to function descriptors.
   */
  @NotNull
  @Override
  Collection<? extends CssFunctionDescriptor> getDescriptors();

  /**
   * May be null; callers must not assume the closing parenthesis is present.
   */
  @Nullable
  PsiElement getRParenthesis();

  /**
   * The type of value the call gives.
   */
  @NotNull
  CssTermType getType();
}
