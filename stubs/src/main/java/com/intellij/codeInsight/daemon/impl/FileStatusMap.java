// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which parts of which documents still need highlighting by which pass.
 */
public class FileStatusMap {
  /**
   * The range of the document the pass still has to highlight: here always the whole document.
   */
  @Nullable
  public TextRange getFileDirtyScope(@NotNull Document document, int passId) {
    // This stub never gives null, unlike IntelliJ, which gives null when the document needs no
    // more highlighting.
    return new TextRange(0, document.getTextLength());
  }
}
