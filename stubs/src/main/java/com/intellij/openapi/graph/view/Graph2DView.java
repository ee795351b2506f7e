// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.view;

import java.awt.Rectangle;
import javax.swing.JComponent;

public interface Graph2DView {
  JComponent getJComponent();

  Graph2D getGraph2D();

  void setWorldRect(int x, int y, int width, int height);

  void setCenter(double x, double y);

  Rectangle getVisibleRect();
}
