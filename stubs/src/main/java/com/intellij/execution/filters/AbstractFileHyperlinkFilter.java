// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the file references that {@link #parse} finds in a line into links; relative paths are taken from the base folder.
 */
public abstract class AbstractFileHyperlinkFilter implements Filter {
  private final Project myProject;
  private final String myBaseDirPath;
  private final VirtualFile myBaseDir;

  public AbstractFileHyperlinkFilter(@NotNull Project project, @Nullable String baseDir) {
    myProject = project;
    myBaseDirPath = baseDir;
    myBaseDir = null;
  }

  public AbstractFileHyperlinkFilter(@NotNull Project project, @Nullable VirtualFile baseDir) {
    myProject = project;
    myBaseDir = baseDir;
    myBaseDirPath = baseDir == null ? null : baseDir.getPath();
  }

  /**
   * The folder at the path, or null when there is none.
   */
  @Nullable
  protected static VirtualFile findDir(@Nullable String path) {
    if (path == null) return null;
    VirtualFile dir = LocalFileSystem.getInstance().findFileByPath(path.replace(File.separatorChar, '/'));
    return dir != null && dir.isDirectory() ? dir : null;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public abstract List<FileHyperlinkRawData> parse(@NotNull String line);

  @Nullable
  public VirtualFile findFile(@NotNull String filePath) {
    File file = new File(filePath);
    if (!file.isAbsolute() && myBaseDirPath != null) {
      file = new File(myBaseDirPath, filePath);
    }
    return LocalFileSystem.getInstance().findFileByPath(file.getPath().replace(File.separatorChar, '/'));
  }

  @Nullable
  @Override
  public Result applyFilter(@NotNull String line, int entireLength) {
    List<FileHyperlinkRawData> links = parse(line);
    List<ResultItem> items = new ArrayList<>();
    int lineStart = entireLength - line.length();
    for (FileHyperlinkRawData link : links) {
      VirtualFile file = findFile(link.getFilePath());
      if (file != null) {
        HyperlinkInfo info = new OpenFileHyperlinkInfo(myProject, file, link.getDocumentLine(), Math.max(0, link.getDocumentColumn()));
        items.add(new ResultItem(lineStart + link.getHyperlinkStartInd(), lineStart + link.getHyperlinkEndInd(), info));
      }
    }
    return items.isEmpty() ? null : new Result(items);
  }
}
