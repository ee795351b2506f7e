// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.builder;

import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import org.jetbrains.annotations.Nullable;

public interface GraphBuilder<N, E> {
  Graph2D getGraph();

  Graph2DView getView();

  GraphDataModel<N, E> getGraphDataModel();

  @Nullable
  Node getNode(N node);

  @Nullable
  N getNodeObject(Node node);
}
