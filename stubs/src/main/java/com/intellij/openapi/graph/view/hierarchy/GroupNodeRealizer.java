// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.view.hierarchy;

import com.intellij.openapi.graph.view.NodeLabel;
import com.intellij.openapi.graph.view.NodeRealizer;

public interface GroupNodeRealizer extends NodeRealizer {
  boolean isGroupClosed();

  NodeLabel getLabel();
}
