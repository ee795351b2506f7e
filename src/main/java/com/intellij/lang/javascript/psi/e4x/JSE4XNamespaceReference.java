package com.intellij.lang.javascript.psi.e4x;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;

import org.jetbrains.annotations.Nullable;

/**
 * The namespace part of an E4X name: ns::name.
 */
public interface JSE4XNamespaceReference extends JSElement {
  /**
   * The reference before ::; it may be null, so callers check it before use.
   */
  @Nullable
  JSReferenceExpression getNamespaceReference();
}
