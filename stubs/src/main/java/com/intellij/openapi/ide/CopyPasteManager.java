// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ide;

import java.awt.datatransfer.Transferable;

import org.jetbrains.annotations.NotNull;

public class CopyPasteManager {
  private static final CopyPasteManager ourInstance = new CopyPasteManager();

  private Transferable myContents;

  @NotNull
  public static CopyPasteManager getInstance() {
    return ourInstance;
  }

  /**
   * Kept in memory: the system clipboard is not touched.
   */
  public void setContents(@NotNull Transferable content) {
    myContents = content;
  }
}
