// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public final class DocumentUtil {
  private DocumentUtil() {
  }

  /**
   * Runs a batch of changes to the document; the stand-in runs it at once.
   */
  public static void executeInBulk(@NotNull Document document, boolean executeInBulk, @NotNull Runnable task) {
    task.run();
  }

  public static void writeInRunUndoTransparentAction(@NotNull Runnable runnable) {
    runnable.run();
  }
}
