package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * A reference that is an element of its own, e.g. a type name.
 */
public interface JSPsiReferenceElement extends JSElement {
  @Nullable
  String getReferenceName();
}
