// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

public enum FormattingMode {
  ADJUST_INDENT, ADJUST_INDENT_ON_ENTER, REFORMAT
}
