// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps the names of an opening and closing tag in step while one of them is edited.
 */
public final class XmlTagNameSynchronizer {
  private XmlTagNameSynchronizer() {
  }

  /**
   * Runs the action; tag names are not kept in step here, so there is nothing to keep from being cancelled.
   */
  public static void runWithoutCancellingSyncTagsEditing(@NotNull Document document, @NotNull Runnable runnable) {
    runnable.run();
  }
}
