package com.intellij.psi.css.descriptor;

import com.intellij.psi.css.CssTermType;

import org.jetbrains.annotations.NotNull;

/**
 * A value function such as rgb() or calc(); its value descriptor is the grammar of its arguments.
 */
public interface CssFunctionDescriptor extends CssValueOwnerDescriptor {
  /**
   * The type of value a call gives.
   */
  @NotNull
  CssTermType getType();
}
