// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * The coverage suites of a project and which are shown; none are here.
 */
public class CoverageDataManager {
  @NotNull
  public static CoverageDataManager getInstance(@NotNull Project project) {
    CoverageDataManager manager = project.getService(CoverageDataManager.class);
    // Without a registered service, this stub gives a new, empty manager on each call; the host
    // returns its project service.
    return manager != null ? manager : new CoverageDataManager();
  }

  /**
   * Whether only the coverage of some tests of the suite is shown.
   */
  public boolean isSubCoverageActive() {
    return false;
  }
}
