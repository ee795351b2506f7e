// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlTagUtilBase {
  /**
   * Replaces the XML special characters with entity references; with {@code escapeWhiteSpace}, spaces become {@code &nbsp;}.
   */
  @NotNull
  public static String escapeString(@Nullable String str, boolean escapeWhiteSpace) {
    if (str == null) return "";
    StringBuilder builder = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch (c) {
        case '<' -> builder.append("&lt;");
        case '>' -> builder.append("&gt;");
        case '&' -> builder.append("&amp;");
        case '"' -> builder.append("&quot;");
        case ' ' -> builder.append(escapeWhiteSpace ? "&nbsp;" : " ");
        default -> builder.append(c);
      }
    }
    return builder.toString();
  }
}
