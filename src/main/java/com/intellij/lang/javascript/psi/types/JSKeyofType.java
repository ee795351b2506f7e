package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * The TypeScript type keyof T: the union of the property names of T.
 */
public interface JSKeyofType extends JSType {
  /**
   * The T of keyof T.
   */
  @NotNull
  JSType getReferencedType();
}
