// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import org.jetbrains.annotations.NotNull;

/**
 * Finds file links with the first of its formats that matches the line.
 */
public class PatternBasedFileHyperlinkRawDataFinder implements FileHyperlinkRawDataFinder {
  private final PatternHyperlinkFormat[] myLinkFormats;

  public PatternBasedFileHyperlinkRawDataFinder(@NotNull PatternHyperlinkFormat[] linkFormats) {
    myLinkFormats = linkFormats;
  }

  @NotNull
  @Override
  public List<FileHyperlinkRawData> find(@NotNull String line) {
    for (PatternHyperlinkFormat format : myLinkFormats) {
      List<FileHyperlinkRawData> result = new ArrayList<>();
      Matcher matcher = format.getPattern().matcher(line);
      while (matcher.find()) {
        FileHyperlinkRawData data = extract(matcher, format);
        if (data != null) {
          result.add(data);
        }
      }
      if (!result.isEmpty()) {
        return result;
      }
    }
    return new ArrayList<>();
  }

  private static FileHyperlinkRawData extract(@NotNull Matcher matcher, @NotNull PatternHyperlinkFormat format) {
    PatternHyperlinkPart[] parts = format.getLinkParts();
    String path = null;
    int line = -1;
    int column = -1;
    int hyperlinkStart = -1;
    int hyperlinkEnd = -1;
    for (int i = 0; i < parts.length && i < matcher.groupCount(); i++) {
      int group = i + 1;
      String value = matcher.group(group);
      if (value == null) {
        continue;
      }
      switch (parts[i]) {
        case PATH:
          path = value;
          break;
        case LINE:
          line = parseNumber(value);
          break;
        case COLUMN:
          column = parseNumber(value);
          break;
        case HYPERLINK:
          hyperlinkStart = matcher.start(group);
          hyperlinkEnd = matcher.end(group);
          break;
      }
      if (parts[i] != PatternHyperlinkPart.HYPERLINK) {
        if (hyperlinkStart < 0 || matcher.start(group) < hyperlinkStart) {
          hyperlinkStart = matcher.start(group);
        }
        hyperlinkEnd = Math.max(hyperlinkEnd, matcher.end(group));
      }
    }
    if (path == null) {
      return null;
    }
    if (line > 0 && !format.isZeroBasedLineNumbering()) {
      line--;
    }
    if (column > 0 && !format.isZeroBasedColumnNumbering()) {
      column--;
    }
    return new FileHyperlinkRawData(path, line, column, hyperlinkStart, hyperlinkEnd);
  }

  private static int parseNumber(@NotNull String value) {
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isDigit(c)) {
        digits.append(c);
      }
    }
    if (digits.length() == 0) {
      return -1;
    }
    try {
      return Integer.parseInt(digits.toString());
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }
}
