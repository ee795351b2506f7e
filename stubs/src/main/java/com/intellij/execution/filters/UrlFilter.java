// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marks the http, https, ftp and file URLs of a line.
 */
public class UrlFilter implements Filter {
  private static final Pattern URL_PATTERN = Pattern.compile("\\b(?:https?|ftp|file)://[^\\s'\"<>()\\[\\]{}]+");

  @Nullable
  @Override
  public Result applyFilter(@NotNull String line, int entireLength) {
    int lineStart = entireLength - line.length();
    List<ResultItem> items = new ArrayList<>();
    Matcher matcher = URL_PATTERN.matcher(line);
    while (matcher.find()) {
      // No-op link here; the real filter opens a browser.
      items.add(new ResultItem(lineStart + matcher.start(), lineStart + matcher.end(), project -> {
      }));
    }
    return items.isEmpty() ? null : new Result(items);
  }
}
