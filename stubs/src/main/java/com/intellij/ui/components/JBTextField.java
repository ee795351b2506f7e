// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class JBTextField extends JTextField {
  private final StatusText myEmptyText = new StatusText().clear();

  public JBTextField() {
  }

  public JBTextField(int columns) {
    super(columns);
  }

  public JBTextField(String text) {
    super(text);
  }

  public JBTextField(String text, int columns) {
    super(text, columns);
  }

  @NotNull
  public StatusText getEmptyText() {
    return myEmptyText;
  }
}
