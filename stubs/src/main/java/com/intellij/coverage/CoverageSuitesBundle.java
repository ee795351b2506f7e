// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.coverage;

import org.jetbrains.annotations.NotNull;

/**
 * The suites shown together in the editor and the project view.
 */
public class CoverageSuitesBundle {
  private final CoverageSuite[] mySuites;

  public CoverageSuitesBundle(@NotNull CoverageSuite... suites) {
    mySuites = suites;
  }

  public CoverageSuite @NotNull [] getSuites() {
    return mySuites;
  }
}
