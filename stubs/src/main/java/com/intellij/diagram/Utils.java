// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.util.Key;
import java.awt.Point;
import org.jetbrains.annotations.NotNull;

public final class Utils {
  public static final Key<GraphBuilder> GRAPH_BUILDER = Key.create("GRAPH_BUILDER");

  private Utils() {
  }

  /**
   * Where a new node goes: below the graph's current content.
   */
  @NotNull
  public static Point getBestPositionForNode(@NotNull GraphBuilder<?, ?> builder) {
    java.awt.Rectangle box = builder.getGraph() == null ? null : builder.getGraph().getBoundingBox();
    return box == null ? new Point(0, 0) : new Point(box.x, box.y + box.height + 20);
  }
}
