// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph;

import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.ui.popup.JBPopup;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public final class GraphUtil {
  private GraphUtil() {
  }

  /**
   * The node objects of the selected graph nodes, in graph order.
   */
  @NotNull
  public static <N> List<N> getSelectedNodes(@NotNull GraphBuilder<N, ?> builder) {
    List<N> result = new ArrayList<>();
    Graph2D graph = builder.getGraph();
    if (graph == null) {
      return result;
    }
    for (Node node : graph.getNodeArray()) {
      if (graph.getRealizer(node).isSelected()) {
        N object = builder.getNodeObject(node);
        if (object != null) {
          result.add(object);
        }
      }
    }
    return result;
  }

  /**
   * The size of the graph's bounding box, with a margin.
   */
  @NotNull
  public static Dimension calcGraphSize(@NotNull GraphBuilder<?, ?> builder) {
    Graph2D graph = builder.getGraph();
    Rectangle box = graph == null ? null : graph.getBoundingBox();
    return box == null ? new Dimension() : new Dimension(box.width + 40, box.height + 40);
  }

  /**
   * Does nothing and returns false, unlike the host, which sizes the popup to fit the graph.
   */
  public static boolean setBestPopupSizeForGraph(@NotNull JBPopup popup, @NotNull GraphBuilder<?, ?> builder) {
    return false;
  }
}
