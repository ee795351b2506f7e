// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;

/**
 * Option bits and helpers for formatting elements as text.
 */
public class PsiFormatUtilBase {
  public static final int SHOW_NAME = 0x0001;
  public static final int SHOW_TYPE = 0x0002;
  public static final int TYPE_AFTER = 0x0004;

  /**
   * Adds a space unless the text is empty or already ends with one.
   */
  public static void appendSpaceIfNeeded(@NotNull StringBuilder buffer) {
    // Any trailing whitespace counts here; the IDE checks only for a space.
    if (buffer.length() != 0 && !Character.isWhitespace(buffer.charAt(buffer.length() - 1))) {
      buffer.append(' ');
    }
  }
}
