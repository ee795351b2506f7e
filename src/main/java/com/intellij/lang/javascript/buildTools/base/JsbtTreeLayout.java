/*
 * Holds an immutable snapshot of one tree's layout, keyed by a place string. The snapshot is the
 * viewport scroll position and the selected persistent paths.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.google.common.collect.ImmutableList;

import java.awt.Point;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtTreeLayout {

  private final String myPlace;
  private final List<JsbtPersistentPath> mySelectedPaths;
  /**
   * Null means no scroll position was recorded.
   */
  private final Point myScrollPaneViewPosition;

  public JsbtTreeLayout(@NotNull String place,
                        @Nullable Point scrollPaneViewPosition,
                        @NotNull List<JsbtPersistentPath> selectedPaths) {
    myPlace = place;
    myScrollPaneViewPosition = scrollPaneViewPosition;
    // Copying decouples the snapshot from the caller's list and makes the returned list
    // unmodifiable; Guava's `copyOf` rejects null elements.
    mySelectedPaths = ImmutableList.copyOf(selectedPaths);
  }

  @NotNull
  public String getPlace() {
    return myPlace;
  }

  @Nullable
  public Point getScrollPaneViewPosition() {
    return myScrollPaneViewPosition;
  }

  @NotNull
  public List<JsbtPersistentPath> getSelectedPaths() {
    return mySelectedPaths;
  }
}
