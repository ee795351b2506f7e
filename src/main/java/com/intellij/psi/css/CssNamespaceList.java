package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

/**
 * The @namespace rules of a stylesheet.
 */
public interface CssNamespaceList extends CssElement {
  @NotNull
  CssNamespace[] getNamespaces();
}
