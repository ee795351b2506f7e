package com.intellij.javascript.jest.coverage;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The coverage part of a Jest run started with coverage: Jest collects it and writes an LCOV report (lcov.info) into
 * a directory of its own for the run.
 */
public final class JestCoverageRunState {
  private static final String COVERAGE_EXECUTOR_ID = "Coverage";

  @NotNull private final File myCoverageDirectory;

  private JestCoverageRunState(@NotNull File coverageDirectory) {
    myCoverageDirectory = coverageDirectory;
  }

  /**
   * @return null when the run is no coverage run
   */
  @Nullable
  public static JestCoverageRunState create(@NotNull ExecutionEnvironment environment) {
    // Only runs of the "Coverage" executor collect coverage.
    if (!COVERAGE_EXECUTOR_ID.equals(environment.getExecutor().getId())) {
      return null;
    }
    try {
      // The directory is unique for each run and is deleted when the IDE exits.
      return new JestCoverageRunState(FileUtil.createTempDirectory("jest-coverage", null, true));
    }
    catch (IOException e) {
      // When no directory can be made, the run goes on without coverage.
      return null;
    }
  }

  /**
   * The LCOV report Jest writes into the directory of the run.
   */
  @NotNull
  public File getLcovFile() {
    return new File(myCoverageDirectory, "lcov.info");
  }

  /**
   * Makes Jest collect the coverage and write it as LCOV into the directory of the run.
   */
  public void configure(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    // The directory may have been removed since create(), so it is made again before Jest writes
    // into it.
    if (!myCoverageDirectory.isDirectory() && !myCoverageDirectory.mkdirs()) {
      throw new ExecutionException("Cannot create coverage directory " + myCoverageDirectory.getPath());
    }
    commandLine.addParameter("--coverage");
    commandLine.addParameter("--coverageReporters=lcov");
    // An absolute path, so the report location does not depend on the working directory of Jest.
    commandLine.addParameter("--coverageDirectory=" + myCoverageDirectory.getAbsolutePath());
  }
}
