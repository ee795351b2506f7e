// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.history;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalHistory {
  private static final LocalHistory ourInstance = new LocalHistory();

  @NotNull
  public static LocalHistory getInstance() {
    return ourInstance;
  }

  /**
   * Unlike IntelliJ, nothing is recorded.
   */
  @NotNull
  public LocalHistoryAction startAction(@Nullable String name) {
    return LocalHistoryAction.NULL;
  }
}
