// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator;

import org.jetbrains.annotations.NotNull;

public class DefaultDuplicatesSettingsEditor implements DuplocatorSettingsEditor {
  private final DefaultDuplocatorState myState;

  public DefaultDuplicatesSettingsEditor(@NotNull DefaultDuplocatorState state) {
    myState = state;
  }
}
