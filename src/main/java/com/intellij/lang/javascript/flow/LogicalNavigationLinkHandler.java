package com.intellij.lang.javascript.flow;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens the place a link of a Flow error's details points to. The link is
 * "#navigation_logical/&lt;file path&gt;:&lt;line&gt;:&lt;column&gt;" with the one-based line and
 * column Flow reports (see FlowJSAnnotationBuilder).
 */
public final class LogicalNavigationLinkHandler {
  private static final String PREFIX = "#navigation_logical/";

  private LogicalNavigationLinkHandler() {
  }

  public static void navigate(@NotNull String description, @NotNull Project project) {
    Target target = parse(description);
    if (target == null) return;
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(target.myPath));
    if (file == null || !file.isValid()) return;
    // OpenFileDescriptor counts lines and columns from zero, so the link's one-based values are
    // shifted down, and a 0 in the link stays on the first line or column. Example: "a.js:3:5"
    // opens line index 2, column index 4.
    new OpenFileDescriptor(project, file, Math.max(target.myLine - 1, 0), Math.max(target.myColumn - 1, 0)).navigate(true);
  }

  /**
   * The path itself may hold colons (a drive letter), so line and column are taken from the end.
   */
  @Nullable
  private static Target parse(@NotNull String description) {
    if (!description.startsWith(PREFIX)) return null;
    String location = description.substring(PREFIX.length());
    int columnSeparator = location.lastIndexOf(':');
    // No colon, or a colon first, leaves no room for a path, a line and a column.
    if (columnSeparator <= 0) return null;
    int lineSeparator = location.lastIndexOf(':', columnSeparator - 1);
    // A second colon at index 0 would leave an empty path.
    if (lineSeparator <= 0) return null;
    int line = StringUtil.parseInt(location.substring(lineSeparator + 1, columnSeparator), -1);
    int column = StringUtil.parseInt(location.substring(columnSeparator + 1), -1);
    // parseInt gives -1 for text that is not a number, so such a link opens nothing.
    if (line < 0 || column < 0) return null;
    return new Target(location.substring(0, lineSeparator), line, column);
  }

  private static final class Target {
    @NotNull private final String myPath;
    private final int myLine;
    private final int myColumn;

    private Target(@NotNull String path, int line, int column) {
      myPath = path;
      myLine = line;
      myColumn = column;
    }
  }
}
