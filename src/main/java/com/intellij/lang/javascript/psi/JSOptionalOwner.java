package com.intellij.lang.javascript.psi;

/**
 * An element that may be optional: a parameter or a property of a type.
 */
public interface JSOptionalOwner extends JSElement {
  /**
   * JSField gives this a default of false.
   */
  boolean isOptional();
}
