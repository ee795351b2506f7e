// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import java.awt.Color;
import org.jetbrains.annotations.NotNull;

public interface DiagramColorManager {
  Color getNodeHeaderBackground(@NotNull DiagramBuilder builder, @NotNull DiagramNode node, Object element);

  Color getNodeBackground(@NotNull DiagramBuilder builder, @NotNull DiagramNode node, Object element, boolean selected);

  Color getNodeForeground(@NotNull DiagramBuilder builder, @NotNull DiagramNode node, Object element, boolean selected);

  Color getEdgeColor(@NotNull DiagramBuilder builder, @NotNull DiagramEdge edge);
}
