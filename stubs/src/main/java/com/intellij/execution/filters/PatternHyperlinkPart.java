// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

public enum PatternHyperlinkPart {
  HYPERLINK,
  PATH,
  LINE,
  COLUMN
}
