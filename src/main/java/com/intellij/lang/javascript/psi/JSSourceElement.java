package com.intellij.lang.javascript.psi;

/**
 * An element that may stand in a statement list: statements, declarations and the like.
 */
public interface JSSourceElement extends JSElement {
  /**
   * A shared empty array to return instead of allocating a new one.
   */
  JSSourceElement[] EMPTY_ARRAY = new JSSourceElement[0];
}
