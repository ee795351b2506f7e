// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import java.awt.datatransfer.DataFlavor;

/**
 * Data put on the clipboard with copied text, with offsets into the text that follow it through pasting.
 */
public interface TextBlockTransferableData {
  DataFlavor getFlavor();

  int getOffsetCount();

  int getOffsets(int[] offsets, int index);

  int setOffsets(int[] offsets, int index);
}
