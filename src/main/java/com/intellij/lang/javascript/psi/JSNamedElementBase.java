package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * Anything with a name that the resolve machinery may hand out, a tree element or not.
 */
public interface JSNamedElementBase {
  /**
   * Null for an element without a name, e.g. an anonymous function.
   */
  @Nullable
  String getName();
}
