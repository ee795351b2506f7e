// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of coverage (of a language or a test runner): how its data is collected and shown.
 */
public abstract class CoverageEngine {
  /**
   * Whether runs of the configuration collect this coverage: the host offers to run them with coverage.
   */
  public abstract boolean isApplicableTo(@NotNull RunConfiguration configuration);

  /**
   * The suite of a run started with coverage, whose data the runner reads; null when the run collected none.
   *
   * @param state the state the run was started from
   */
  @Nullable
  public abstract CoverageSuite createCoverageSuite(@NotNull CoverageRunner runner, @NotNull RunProfileState state);

  /**
   * Computes the coverage figures of files and folders for the project view.
   */
  @NotNull
  public abstract BaseCoverageAnnotator getCoverageAnnotator(@NotNull Project project);

  /**
   * The folder the coverage view of the suites starts from; null for the project's own.
   */
  @Nullable
  public VirtualFile findRootDir(@NotNull Project project, @NotNull CoverageSuitesBundle suitesBundle) {
    return null;
  }
}
