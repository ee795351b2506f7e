// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.view;

import com.intellij.openapi.graph.base.Node;

public interface NodeRealizer {
  Node getNode();

  boolean isSelected();

  double getHeight();

  double getWidth();
}
