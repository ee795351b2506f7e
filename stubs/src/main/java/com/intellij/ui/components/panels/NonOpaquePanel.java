// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components.panels;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class NonOpaquePanel extends JPanel {
  public NonOpaquePanel() {
    this(new BorderLayout());
  }

  public NonOpaquePanel(LayoutManager layout) {
    super(layout);
    setOpaque(false);
  }
}
