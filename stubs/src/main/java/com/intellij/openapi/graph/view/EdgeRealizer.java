// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.view;

public interface EdgeRealizer {
  boolean isSelected();
}
