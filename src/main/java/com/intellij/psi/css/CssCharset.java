package com.intellij.psi.css;

import org.jetbrains.annotations.Nullable;

/**
 * The @charset rule.
 */
public interface CssCharset extends CssAtRule, CssOneLineStatement {
  /**
   * The charset name, unquoted.
   */
  @Nullable
  String getCharsetName();
}
