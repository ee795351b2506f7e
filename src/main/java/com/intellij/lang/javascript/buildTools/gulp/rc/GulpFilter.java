/*
 * Turns a console output line that holds an absolute local path to an existing file into a link
 * that opens that file. The path check follows Windows or Unix rules, depending on the host OS.
 * Directories and paths that do not resolve get no link.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.LocalFileFinder;

public class GulpFilter implements Filter, DumbAware {
  private final Project myProject;

  public GulpFilter(@NotNull Project project) {
    myProject = project;
  }

  @Nullable
  @Override
  public Result applyFilter(@NotNull String line, int entireLength) {
    // The untrimmed line is tested, so a line that starts with blanks is not treated as a path.
    if (isAbsolutePath(line)) {
      String path = line.trim();
      final VirtualFile file = LocalFileFinder.findFile(path);
      if (file != null && !file.isDirectory()) {
        // entireLength is the end offset of this line in the whole output, so the line starts at
        // entireLength minus its length, and the link covers only the trimmed path; for example,
        // entireLength 120 and the line "/a/gulpfile.js\n" (16 chars) give the range 104 to 119.
        return new Result(
            entireLength - line.length(),  entireLength - line.length() + path.length(), new OpenFileHyperlinkInfo(myProject, file, -1)
        );
      }
    }
    return null;
  }

  private static boolean isAbsolutePath(@NotNull String path) {
    return SystemInfo.isWindows
           ? FileUtil.isWindowsAbsolutePath(path)
           : FileUtil.isUnixAbsolutePath(path);
  }
}
