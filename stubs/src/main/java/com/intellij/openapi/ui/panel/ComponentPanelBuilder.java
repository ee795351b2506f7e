// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.panel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a panel with the component centered and an optional comment label below it.
 */
public class ComponentPanelBuilder {
  private final JComponent myComponent;
  private String myComment;

  public ComponentPanelBuilder(@NotNull JComponent component) {
    myComponent = component;
  }

  @NotNull
  public ComponentPanelBuilder withComment(@NotNull String comment) {
    myComment = comment;
    return this;
  }

  @NotNull
  public JPanel createPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(myComponent, BorderLayout.CENTER);
    if (myComment != null) {
      panel.add(new JLabel(myComment), BorderLayout.SOUTH);
    }
    return panel;
  }
}
