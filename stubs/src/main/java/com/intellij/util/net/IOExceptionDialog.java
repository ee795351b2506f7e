// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.net;

import org.jetbrains.annotations.NotNull;

/**
 * Asks whether to try a failed download again; the stand-in shows no dialog and answers no.
 */
public final class IOExceptionDialog {
  private IOExceptionDialog() {
  }

  public static boolean showErrorDialog(@NotNull String title, @NotNull String text) {
    return false;
  }
}
