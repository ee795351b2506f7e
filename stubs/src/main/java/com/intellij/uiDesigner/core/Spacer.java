// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * An empty component that takes up the space of its grid cell.
 */
public class Spacer extends JComponent {
  @Override
  public Dimension getMinimumSize() {
    return new Dimension(0, 0);
  }

  @Override
  public Dimension getPreferredSize() {
    return getMinimumSize();
  }
}
