// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

/**
 * The kind of completion asked for.
 */
public enum CompletionType {
  BASIC,
  SMART
}
