// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Color;

import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class CellRendererPanel extends JPanel {
  protected boolean mySelected;

  public CellRendererPanel() {
    super(null);
  }

  public final void setForcedBackground(@Nullable Color bg) {
    super.setBackground(bg);
  }

  public void setSelected(boolean isSelected) {
    mySelected = isSelected;
  }
}
