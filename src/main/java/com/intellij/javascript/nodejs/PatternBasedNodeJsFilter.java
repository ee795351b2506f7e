/*
 * Turns Node.js console lines that mention a file position into hyperlinks that open that file at
 * the given line and column. applyFilter takes the first regex from getPatterns that matches,
 * reads the file name from group 1, looks it up on the local file system and then through the
 * findVirtualFile hook, and emits no link when neither finds it.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.LocalFileFinder;

public class PatternBasedNodeJsFilter implements Filter, DumbAware {

  /**
   * Stack-frame forms: a bare "at /app/x.js:12:5", or one in parentheses such as "at foo
   * (/app/x.js:12:5)", which the first pattern rejects because the trailing parenthesis follows
   * the digits.
   */
  private static final Pattern[] BASIC_PATTERNS = new Pattern[]{
    Pattern.compile("^\\s*at\\s+(.*):(\\d*):(\\d*)$"),
    Pattern.compile("^\\s*at.*\\((.*):(\\d*):(\\d*)\\)$")
  };

  /**
   * Adds frames ending in two closing parentheses and plain "file:line:col" or "file:line"
   * prefixes; the last pattern has only two groups, so it yields column 0.
   */
  protected static final Pattern[] ALL_PATTERNS = ArrayUtil.mergeArrays(BASIC_PATTERNS, new Pattern[]{
    Pattern.compile("^\\s*at.+?\\(.+?\\((.*):(\\d*):(\\d*)\\)\\)$"),
    Pattern.compile("^(.*):(\\d+):(\\d+)(?:\\s.*)?$"),
    Pattern.compile("^(.*):(\\d+)(?:\\s.*)?$")
  });

  private final Project myProject;
  private final boolean myUseOnlyBasicPatterns;

  public PatternBasedNodeJsFilter(@NotNull Project project) {
    this(project, false);
  }

  public PatternBasedNodeJsFilter(@NotNull Project project, boolean useOnlyBasicPatterns) {
    myProject = project;
    myUseOnlyBasicPatterns = useOnlyBasicPatterns;
  }

  protected Pattern[] getPatterns() {
    return myUseOnlyBasicPatterns ? BASIC_PATTERNS : ALL_PATTERNS;
  }

  @Nullable
  private Matcher findMatcher(String line) {
    // Order decides the result: the first pattern that matches wins.
    for (Pattern pattern : getPatterns()) {
      Matcher matcher = pattern.matcher(line);
      if (matcher.find()) {
        return matcher;
      }
    }
    return null;
  }

  /**
   * Fallback lookup for file names that aren't found on the local file system.
   */
  @SuppressWarnings("MethodMayBeStatic")
  protected VirtualFile findVirtualFile(@NotNull String fileName) {
    // Returns null here, so only files found locally get links unless a subclass overrides this.
    return null;
  }

  @Override
  public Result applyFilter(@NotNull String outLine, int entireLength) {
    Matcher matcher = findMatcher(outLine);
    if (matcher != null) {
      String fileName = matcher.group(1);
      VirtualFile file = LocalFileFinder.findFile(fileName);
      if (file == null) {
        file = findVirtualFile(fileName);
      }
      if (file != null) {
        // Console positions are 1-based and the editor's are 0-based, so "app.js:12:5" opens line
        // 11, column 4. An empty digit group, which the basic patterns allow, maps to position
        // 0.
        int line = matcher.group(2).isEmpty() ? 0 : Integer.parseInt(matcher.group(2)) - 1;
        boolean hasColumnInfo = matcher.groupCount() >= 3;
        int column = hasColumnInfo && !matcher.group(3).isEmpty() ? Integer.parseInt(matcher.group(3)) - 1 : 0;
        // The link spans from the file name to the end of the last number, e.g. "/app/x.js:12:5"
        // inside a frame; the added base offset places line-relative positions within the whole
        // console text.
        int start = matcher.start(1);
        int end = matcher.end(matcher.groupCount());
        return new Result(entireLength - outLine.length() + start, entireLength - outLine.length() + end,
                          new OpenFileHyperlinkInfo(myProject, file, line, column));
      }
    }

    return null;
  }
}
