// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Computes the coverage figures of files and folders for the project view.
 */
public abstract class BaseCoverageAnnotator {
  private final Project myProject;

  protected BaseCoverageAnnotator(@NotNull Project project) {
    myProject = project;
  }

  public static class FileCoverageInfo {
    public int coveredLineCount;
    public int totalLineCount;
  }

  public static class DirCoverageInfo extends FileCoverageInfo {
    public int coveredFilesCount;
    public int totalFilesCount;
  }
}
