// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import java.awt.Color;
import javax.swing.UIManager;
import org.jetbrains.annotations.NotNull;

/**
 * Colors from the Swing look and feel: list colors for nodes, the label color for edges.
 */
public class DiagramColorManagerBase implements DiagramColorManager {
  @Override
  public Color getNodeHeaderBackground(@NotNull DiagramBuilder builder, @NotNull DiagramNode node, Object element) {
    return getNodeBackground(builder, node, element, false);
  }

  @Override
  public Color getNodeBackground(@NotNull DiagramBuilder builder, @NotNull DiagramNode node, Object element, boolean selected) {
    Color color = UIManager.getColor(selected ? "List.selectionBackground" : "List.background");
    return color != null ? color : selected ? Color.LIGHT_GRAY : Color.WHITE;
  }

  @Override
  public Color getNodeForeground(@NotNull DiagramBuilder builder, @NotNull DiagramNode node, Object element, boolean selected) {
    Color color = UIManager.getColor(selected ? "List.selectionForeground" : "List.foreground");
    return color != null ? color : Color.BLACK;
  }

  @Override
  public Color getEdgeColor(@NotNull DiagramBuilder builder, @NotNull DiagramEdge edge) {
    Color color = UIManager.getColor("Label.foreground");
    return color != null ? color : Color.DARK_GRAY;
  }
}
