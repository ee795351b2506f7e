// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.errorTreeView;

import org.jetbrains.annotations.NotNull;

public enum ErrorTreeElementKind {
  INFO, ERROR, WARNING, GENERIC;

  /**
   * The categories are the panel's message types: 3 info, 4 error, 5 warning.
   */
  @NotNull
  public static ErrorTreeElementKind convertMessageFromCompilerErrorType(int type) {
    switch (type) {
      case 3:
        return INFO;
      case 4:
        return ERROR;
      case 5:
        return WARNING;
      default:
        return GENERIC;
    }
  }
}
