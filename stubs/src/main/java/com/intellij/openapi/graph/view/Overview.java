// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.view;

import javax.swing.JComponent;

public interface Overview {
  JComponent getJComponent();

  void setBackgroundRenderer(BackgroundRenderer renderer);
}
