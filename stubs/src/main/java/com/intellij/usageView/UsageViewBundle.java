// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usageView;

import org.jetbrains.annotations.NotNull;

public final class UsageViewBundle {
  private UsageViewBundle() {
  }

  /**
   * "(n usages in m files)", in the singular where a count is one.
   */
  @NotNull
  public static String getReferencesString(int usagesCount, int filesCount) {
    return "(" + usagesCount + (usagesCount == 1 ? " usage" : " usages") + " in " +
           filesCount + (filesCount == 1 ? " file" : " files") + ")";
  }
}
