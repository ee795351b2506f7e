package com.intellij.psi.css.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.css.CssUri;

import org.jetbrains.annotations.Nullable;

/**
 * Questions about url() values.
 */
public final class CssUriUtil {
  private CssUriUtil() {
  }

  /**
   * Whether the url() holds its data itself ("data:...").
   */
  public static boolean isDataUri(@Nullable CssUri uri) {
    // Leading whitespace and letter case are ignored, so " DATA:image/png" counts as data.
    return uri != null && StringUtil.startsWithIgnoreCase(uri.getValue().trim(), "data:");
  }
}
