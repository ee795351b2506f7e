package com.intellij.psi.css;

import org.jetbrains.annotations.Nullable;

/**
 * A @namespace rule.
 */
public interface CssNamespace extends CssAtRule, CssOneLineStatement {
  /**
   * Shared empty array for returns with no namespaces.
   */
  CssNamespace[] EMPTY_ARRAY = new CssNamespace[0];

  /**
   * The prefix, or null for the default namespace.
   */
  @Nullable
  String getPrefix();

  /**
   * The namespace address, unquoted.
   */
  @Nullable
  String getUri();
}
