package com.intellij.lang.javascript.psi;

/**
 * Elements where control leaves a function.
 */
public interface JSFunctionExitPoint extends JSElement {
  /**
   * Implementations return false where the element is no real exit of the function.
   */
  default boolean isValidFunctionExit() {
    return true;
  }
}
