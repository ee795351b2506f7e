package com.intellij.lang.javascript.psi.types;

/**
 * A union of types: a value of any one of them.
 */
public interface JSUnionType extends JSUnionOrIntersectionType {
  /**
   * True when a member is "any", which makes the whole union accept anything.
   */
  boolean isAnyType();
}
