package com.intellij.javascript.debugger.coverage;

import com.intellij.coverage.BaseCoverageAnnotator;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageEngine;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.javascript.jest.JestRunConfiguration;
import com.intellij.javascript.jest.JestRunProfileState;
import com.intellij.javascript.jest.coverage.JestCoverageRunState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.rt.coverage.data.ProjectData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The coverage of JavaScript run by a VM of the WebKit inspector protocol (a Chrome page, a Node.js process): the
 * {@link WipCoverageRunner} reads it from the LCOV report of the run, and the {@link WipCoverageAnnotator} shows it
 * for the files and folders of the project. The runs that collect it are Jest's.
 */
public class WipCoverageEngine extends CoverageEngine {
  @Override
  public boolean isApplicableTo(@NotNull RunConfiguration configuration) {
    // Only Jest runs get coverage from this engine.
    return configuration instanceof JestRunConfiguration;
  }

  /**
   * The suite of a Jest run with coverage: its LCOV report, whose relative paths are relative to the working directory
   * of the run.
   */
  @Nullable
  @Override
  public CoverageSuite createCoverageSuite(@NotNull CoverageRunner runner, @NotNull RunProfileState state) {
    // Only a Jest state knows its coverage run; any other state, a run without coverage, or
    // another runner gets no suite.
    JestCoverageRunState coverageRunState = state instanceof JestRunProfileState ? ((JestRunProfileState)state).getCoverageRunState() : null;
    if (!(runner instanceof WipCoverageRunner) || coverageRunState == null) {
      return null;
    }
    // An empty working directory is kept as null.
    String workingDirectory = StringUtil.nullize(((JestRunProfileState)state).getRunSettings().getWorkingDirSystemDependentPath());
    return new CoverageSuite() {
      // Each load sets this run's working directory on the runner first, so the report's relative
      // paths resolve against it.
      @Nullable
      @Override
      public ProjectData getCoverageData(@NotNull CoverageDataManager coverageDataManager) {
        ((WipCoverageRunner)runner).setWorkingDirectory(workingDirectory);
        return runner.loadCoverageData(coverageRunState.getLcovFile(), this);
      }
    };
  }

  @NotNull
  @Override
  public BaseCoverageAnnotator getCoverageAnnotator(@NotNull Project project) {
    // One annotator per project.
    return WipCoverageAnnotator.Companion.getInstance(project);
  }

  @Nullable
  @Override
  public VirtualFile findRootDir(@NotNull Project project, @NotNull CoverageSuitesBundle suitesBundle) {
    return WipCoverageEngineKt.findRootDir(project, suitesBundle);
  }
}
