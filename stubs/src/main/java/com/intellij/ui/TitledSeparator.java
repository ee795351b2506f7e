// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.jetbrains.annotations.Nullable;

public class TitledSeparator extends JPanel {
  private final JLabel myLabel = new JLabel();

  public TitledSeparator() {
    this("");
  }

  public TitledSeparator(@Nullable String text) {
    super(new BorderLayout(5, 0));
    myLabel.setText(text);
    add(myLabel, BorderLayout.WEST);
    add(new JSeparator(), BorderLayout.CENTER);
  }

  public String getText() {
    return myLabel.getText();
  }
}
