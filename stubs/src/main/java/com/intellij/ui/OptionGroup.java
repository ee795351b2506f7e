// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Option components laid out one per row.
 */
public class OptionGroup {
  private final String myTitle;
  private final List<JComponent> myOptions = new ArrayList<>();

  public OptionGroup() {
    this(null);
  }

  public OptionGroup(@Nullable String title) {
    myTitle = title;
  }

  public void add(@NotNull JComponent component) {
    myOptions.add(component);
  }

  @NotNull
  public JPanel createPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    for (int i = 0; i < myOptions.size(); i++) {
      GridBagConstraints constraints = new GridBagConstraints(0, i, 1, 1, 1, 0, GridBagConstraints.WEST,
                                                              GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0);
      panel.add(myOptions.get(i), constraints);
    }
    if (myTitle != null) {
      panel.setBorder(IdeBorderFactory.createTitledBorder(myTitle));
    }
    return panel;
  }
}
