// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.view;

import com.intellij.openapi.graph.base.DataProvider;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.EdgeCursor;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.geom.YDimension;
import java.awt.Rectangle;

public interface Graph2D {
  Node[] getNodeArray();

  Edge[] getEdgeArray();

  NodeRealizer getRealizer(Node node);

  EdgeRealizer getRealizer(Edge edge);

  void setSize(Node node, YDimension size);

  void setSize(Node node, double width, double height);

  Rectangle getBoundingBox();

  void setSelected(Node node, boolean selected);

  boolean isSelected(Edge edge);

  boolean isSelectionEmpty();

  EdgeCursor selectedEdges();

  double getCenterX(Node node);

  double getCenterY(Node node);

  DataProvider getDataProvider(Object providerKey);
}
