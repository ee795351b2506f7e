package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * An element whose type is known.
 */
public interface JSTypeOwner extends JSElement {
  @Nullable
  JSType getJSType();

  /**
   * True unless an element overrides it to opt out.
   */
  default boolean requiresTypeChecking() {
    return true;
  }
}
