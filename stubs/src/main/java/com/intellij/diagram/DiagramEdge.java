// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import java.awt.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DiagramEdge<T> {
  @NotNull
  DiagramNode<T> getSource();

  @NotNull
  DiagramNode<T> getTarget();

  @Nullable
  default Object getSourceAnchor() {
    return null;
  }

  @Nullable
  default Object getTargetAnchor() {
    return null;
  }

  @Nullable
  default Color getAnchorColor() {
    return null;
  }
}
