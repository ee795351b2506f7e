// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class LineTokenizer {
  private LineTokenizer() {
  }

  /**
   * The lines of the text; "\n", "\r" and "\r\n" end a line and are kept at the line ends when
   * {@code includeSeparators}. An empty last line is dropped when {@code skipLastEmptyLine}.
   */
  public static String @NotNull [] tokenize(char @NotNull [] chars, boolean includeSeparators, boolean skipLastEmptyLine) {
    List<String> lines = new ArrayList<>();
    int lineStart = 0;
    int i = 0;
    while (i < chars.length) {
      char c = chars[i];
      if (c == '\n' || c == '\r') {
        int separatorEnd = c == '\r' && i + 1 < chars.length && chars[i + 1] == '\n' ? i + 2 : i + 1;
        lines.add(new String(chars, lineStart, (includeSeparators ? separatorEnd : i) - lineStart));
        lineStart = separatorEnd;
        i = separatorEnd;
      }
      else {
        i++;
      }
    }
    if (lineStart < chars.length || !skipLastEmptyLine) {
      lines.add(new String(chars, lineStart, chars.length - lineStart));
    }
    return lines.toArray(new String[0]);
  }
}
