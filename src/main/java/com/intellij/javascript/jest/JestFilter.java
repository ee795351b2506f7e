package com.intellij.javascript.jest;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links the files of the errors Jest reports for the test suites it cannot run, which are no stack frames, e.g.
 * "    /home/me/app/src/App.test.js: Unexpected token (12:4)": the path opens the file at that line and column.
 */
public class JestFilter implements Filter, DumbAware {
  /**
   * Matches an optional drive letter, then a slash or backslash, then the path up to the first
   * colon followed by whitespace, and ends with "(line:column)". A path with a colon after the
   * drive does not match.
   */
  private static final Pattern FILE_ERROR = Pattern.compile("^\\s*((?:[A-Za-z]:)?[\\\\/][^:]*?):\\s.*\\((\\d+):(\\d+)\\)\\s*$");

  @Nullable
  @Override
  public Result applyFilter(@NotNull String line, int entireLength) {
    Matcher matcher = FILE_ERROR.matcher(line);
    if (!matcher.matches()) {
      return null;
    }
    String path = matcher.group(1);
    if (!FileUtil.isAbsolute(path)) {
      return null;
    }
    int lineNumber;
    int column;
    try {
      // The groups hold only digits but can still overflow an int; the catch covers that.
      lineNumber = Integer.parseInt(matcher.group(2));
      column = Integer.parseInt(matcher.group(3));
    }
    catch (NumberFormatException e) {
      return null;
    }
    // The line is the tail of a longer text ending at entireLength, so its offsets are shifted.
    // E.g. entireLength 120 and a line of 50 chars start it at 70.
    int lineStart = entireLength - line.length();
    return new Result(lineStart + matcher.start(1), lineStart + matcher.end(1),
                      new FileLocationHyperlinkInfo(path, Math.max(0, lineNumber - 1), Math.max(0, column)));
  }

  /**
   * Opens the file at the place when the link is clicked; nothing happens when the file is gone.
   */
  private static final class FileLocationHyperlinkInfo implements HyperlinkInfo {
    @NotNull private final String myPath;
    private final int myLine;
    private final int myColumn;

    private FileLocationHyperlinkInfo(@NotNull String path, int line, int column) {
      myPath = path;
      myLine = line;
      myColumn = column;
    }

    @Override
    public void navigate(Project project) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(myPath));
      if (project != null && file != null && file.isValid() && !file.isDirectory()) {
        new OpenFileDescriptor(project, file, myLine, myColumn).navigate(true);
      }
    }
  }
}
