// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlStringUtil {
  private XmlStringUtil() {
  }

  @NotNull
  public static String escapeString(@Nullable String str) {
    return XmlTagUtilBase.escapeString(str, false);
  }

  @NotNull
  public static String wrapInHtml(@NotNull CharSequence result) {
    return "<html>" + result + "</html>";
  }
}
