// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.view;

import java.awt.Color;

public interface DefaultBackgroundRenderer extends BackgroundRenderer {
  void setColor(Color color);
}
