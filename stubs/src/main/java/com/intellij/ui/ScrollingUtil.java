// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Rectangle;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public final class ScrollingUtil {
  private ScrollingUtil() {
  }

  public static void ensureIndexIsVisible(@NotNull JList<?> list, int index, int moveDirection) {
    int size = list.getModel().getSize();
    if (index < 0 || index >= size) return;
    int next = Math.max(0, Math.min(size - 1, index + moveDirection));
    Rectangle cellBounds = list.getCellBounds(Math.min(index, next), Math.max(index, next));
    if (cellBounds != null) {
      list.scrollRectToVisible(cellBounds);
    }
  }
}
