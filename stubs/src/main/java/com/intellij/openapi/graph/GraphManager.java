// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph;

import com.intellij.openapi.graph.geom.YDimension;
import com.intellij.openapi.graph.view.DefaultBackgroundRenderer;
import com.intellij.openapi.graph.view.GenericNodeRealizer;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.graph.view.NodeCellRenderer;
import com.intellij.openapi.graph.view.NodeCellRendererPainter;
import com.intellij.openapi.graph.view.Overview;

/**
 * Makes the graph views and realizers; there is no graph engine here, so nothing is made.
 */
public class GraphManager {
  private static final GraphManager ourInstance = new GraphManager();

  public static GraphManager getGraphManager() {
    return ourInstance;
  }

  public Graph2DView createGraph2DView() {
    return null;
  }

  public GenericNodeRealizer createGenericNodeRealizer() {
    return null;
  }

  public NodeCellRendererPainter createNodeCellRendererPainter(NodeCellRenderer renderer, byte userDataMode) {
    return null;
  }

  public YDimension createYDimension(double width, double height) {
    return new YDimension() {
      @Override
      public double getWidth() {
        return width;
      }

      @Override
      public double getHeight() {
        return height;
      }
    };
  }

  public DefaultBackgroundRenderer createDefaultBackgroundRenderer(Overview overview) {
    return null;
  }
}
