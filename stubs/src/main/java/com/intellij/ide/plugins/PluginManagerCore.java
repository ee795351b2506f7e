// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.plugins;

public final class PluginManagerCore {
  private PluginManagerCore() {
  }

  /**
   * Always false here; the IDE checks how it was started.
   */
  public static boolean isRunningFromSources() {
    return false;
  }
}
