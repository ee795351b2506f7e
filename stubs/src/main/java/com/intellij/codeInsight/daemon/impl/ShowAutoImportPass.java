// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import org.jetbrains.annotations.NotNull;

/**
 * The pass that offers imports for unresolved names.
 */
public final class ShowAutoImportPass {
  private ShowAutoImportPass() {
  }

  /**
   * The question asked when importing the name, e.g. "foo?" or, with several candidates, "foo? (multiple choices...)".
   */
  @NotNull
  public static String getMessage(boolean multiple, @NotNull String name) {
    return multiple ? name + "? (multiple choices...)" : name + "?";
  }
}
