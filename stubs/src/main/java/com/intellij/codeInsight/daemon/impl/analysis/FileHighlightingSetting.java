// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl.analysis;

/**
 * How much of a file is highlighted.
 */
public enum FileHighlightingSetting {
  SKIP_HIGHLIGHTING,
  SKIP_INSPECTION
}
