// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

import java.beans.PropertyChangeListener;

/**
 * Shows completion lists in editors; there are none here, so no property of it changes.
 */
public class LookupManager {
  /**
   * The listener is dropped; IntelliJ keeps it.
   */
  public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
  }
}
