package com.intellij.lang.javascript.psi;

/**
 * An element that may be a constant.
 */
public interface JSConstStatusOwner extends JSElement {
  /**
   * A read-only status; the interface offers no way to set it.
   */
  boolean isConst();
}
