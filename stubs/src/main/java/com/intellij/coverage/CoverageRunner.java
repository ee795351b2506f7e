// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * Reads the coverage data files of one coverage tool.
 */
public abstract class CoverageRunner {
  @Nullable
  public abstract ProjectData loadCoverageData(@NotNull File sessionDataFile, @Nullable CoverageSuite baseCoverageSuite);

  @NotNull
  public abstract String getPresentableName();

  @NotNull
  @NonNls
  public abstract String getId();

  @NotNull
  @NonNls
  public abstract String getDataFileExtension();

  public abstract boolean acceptsCoverageEngine(@NotNull CoverageEngine engine);
}
