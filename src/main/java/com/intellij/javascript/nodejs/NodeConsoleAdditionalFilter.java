/*
 * Turns file locations in Node.js console output into hyperlinks. parse hands each line to FINDER,
 * which first looks for a Firefox-like "@(path:line[:column])" form and, if none parses, falls
 * back to a regex for lines that begin with a path followed by :line and an optional :column.
 * findFile normalizes the extracted path before the base class resolves it against the project and
 * base directory.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.filters.AbstractFileHyperlinkFilter;
import com.intellij.execution.filters.FileHyperlinkRawData;
import com.intellij.execution.filters.FileHyperlinkRawDataFinder;
import com.intellij.execution.filters.PatternBasedFileHyperlinkRawDataFinder;
import com.intellij.execution.filters.PatternHyperlinkFormat;
import com.intellij.execution.filters.PatternHyperlinkPart;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeConsoleAdditionalFilter extends AbstractFileHyperlinkFilter implements DumbAware {
  public static final FileHyperlinkRawDataFinder FINDER = new NodeAdditionalFinder();

  public NodeConsoleAdditionalFilter(@NotNull Project project, @Nullable String baseDir) {
    super(project, baseDir);
  }

  public NodeConsoleAdditionalFilter(@NotNull Project project, @Nullable File baseDir) {
    super(project, baseDir == null ? null : baseDir.getPath());
  }

  @NotNull
  @Override
  public List<FileHyperlinkRawData> parse(@NotNull String line) {
    return FINDER.find(line);
  }

  @Nullable
  @Override
  public VirtualFile findFile(@NotNull String filePath) {
    filePath = StringUtil.trimStart(filePath, "file://");
    if (SystemInfo.isWindows) {
      // noinspection ConstantConditions
      filePath = ObjectUtils.notNull(WSLUtil.getWindowsPath(filePath), filePath);
    }
    return super.findFile(filePath);
  }

  @Nullable
  private static FileHyperlinkRawData parseFirefoxLikeLink(@NotNull String line) {
    // Each "@(" occurrence is tried in turn, and i + 2 resumes the search past the marker. The
    // first one that parses wins, so a line yields at most one link from this form.
    for (int i = line.indexOf("@("); i >= 0; i = line.indexOf("@(", i + 2)) {
      FileHyperlinkRawData parsed = parseFirefoxLikeLinkAt(line, i + 2);
      if (parsed != null) {
        return parsed;
      }
    }
    return null;
  }

  @Nullable
  private static FileHyperlinkRawData parseFirefoxLikeLinkAt(@NotNull String line, int start) {
    final int length = line.length();

    int colon1 = line.indexOf(':', start);
    // The colon1 <= 0 check also covers indexOf returning -1 when there is no colon. The path
    // before the first colon must be at least four characters long.
    if (colon1 <= 0 || colon1 - start <= 3) {
      return null;
    }

    // file path is from start until colon1

    int test = colon1 + 1;
    while (test < length && Character.isDigit(line.charAt(test))) {
      ++test;
    }

    // At least one digit must follow the first colon, or this occurrence is rejected.
    if (colon1 + 1 == test) {
      return null;
    }

    int docLine = -1;
    int docColumn = -1;
    // end of the line number digits
    int lineNumberEnd = test;

    if (test < length && line.charAt(test) == ':') {
      test++;

      int from = test;
      while (test < length && Character.isDigit(line.charAt(test))) {
        ++test;
      }

      if (from == test) {
        return null;
      }

      // Console columns are 1-based, and the stored column is 0-based.
      docColumn = StringUtil.parseInt(line.substring(from, test), -1) - 1;
    }

    // ignore formats like 'file.js:1:2:3'

    if (test < length && line.charAt(test) == ')') {
      docLine = StringUtil.parseInt(line.substring(colon1 + 1, lineNumberEnd), -1) - 1;
      return new FileHyperlinkRawData(line.substring(start, colon1), docLine, docColumn, start, test);
    }

    return null;
  }

  private static class NodeAdditionalFinder implements FileHyperlinkRawDataFinder {
    /**
     * The regex allows an optional ">> " prefix and leading whitespace. The path must start with
     * '/' or a word character and is matched lazily up to ":digits". An optional ":digits" column
     * follows, then whitespace, ": " or end of line.
     */
    private static final FileHyperlinkRawDataFinder PATTERN_FINDER = new PatternBasedFileHyperlinkRawDataFinder(
      new PatternHyperlinkFormat[]{
        new PatternHyperlinkFormat(
          Pattern.compile("^(?:>> )?\\s*([/\\w].*?):(\\d+)(:\\d+)?(?:\\s|: |$)"), false, false,
          PatternHyperlinkPart.PATH, PatternHyperlinkPart.LINE, PatternHyperlinkPart.COLUMN
        )
      }
    );

    @NotNull
    @Override
    public List<FileHyperlinkRawData> find(@NotNull String line) {
      FileHyperlinkRawData nodeCliLink = parseFirefoxLikeLink(line);
      if (nodeCliLink != null) {
        return Collections.singletonList(nodeCliLink);
      }

      return PATTERN_FINDER.find(line);
    }
  }
}
