// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The coverage data of one run.
 */
public interface CoverageSuite {
  @Nullable
  ProjectData getCoverageData(@NotNull CoverageDataManager coverageDataManager);
}
