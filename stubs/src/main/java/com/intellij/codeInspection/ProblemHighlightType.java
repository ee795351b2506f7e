// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

/**
 * How a problem is shown in the editor.
 */
public enum ProblemHighlightType {
  /**
   * Fewer constants than the IDE's enum.
   */
  GENERIC_ERROR_OR_WARNING,
  LIKE_UNKNOWN_SYMBOL,
  LIKE_UNUSED_SYMBOL,
  ERROR,
  GENERIC_ERROR,
  WEAK_WARNING,
  INFORMATION
}
