// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

public final class PersistentFSConstants {
  private PersistentFSConstants() {
  }

  /**
   * Fixed here; configurable in the IDE.
   */
  public static int getMaxIntellisenseFileSize() {
    return 2500 * 1024;
  }
}
