// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens usage views. There is no tool window here, so nothing is shown.
 */
public class UsageViewManager {
  public static UsageViewManager getInstance(@NotNull Project project) {
    // A new instance per call; the IntelliJ one is a project service.
    return new UsageViewManager();
  }

  @Nullable
  public UsageView showUsages(UsageTarget @NotNull [] searchedFor, Usage @NotNull [] foundUsages, @NotNull UsageViewPresentation presentation) {
    return null;
  }
}
