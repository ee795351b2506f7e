// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.graph.view.Graph2D;

public final class GraphDataKeys {
  public static final DataKey<Graph2D> GRAPH = DataKey.create("Graph");

  private GraphDataKeys() {
  }
}
