package com.intellij.lang.javascript.psi.ecmal4;

import org.jetbrains.annotations.Nullable;

/**
 * Declarations that may carry modifiers and attributes.
 */
public interface JSAttributeListOwner extends JSQualifiedNamedElement {
  @Nullable
  JSAttributeList getAttributeList();
}
