package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.Nullable;

/**
 * Declarations that may carry modifiers and attributes.
 */
public interface JSAttributeListOwner extends JSElement {
  /**
   * Null when the declaration carries no attribute list.
   */
  @Nullable
  JSAttributeList getAttributeList();
}
