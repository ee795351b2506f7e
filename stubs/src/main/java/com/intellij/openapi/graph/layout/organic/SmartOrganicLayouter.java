// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.layout.organic;

import com.intellij.openapi.graph.layout.Layouter;

public interface SmartOrganicLayouter extends Layouter {
  void setNodeEdgeOverlapAvoided(boolean avoided);

  void setDeterministic(boolean deterministic);
}
