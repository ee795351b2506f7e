// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.Nullable;

public class JBCheckBox extends JCheckBox {
  public JBCheckBox() {
  }

  public JBCheckBox(@Nullable String text) {
    super(text);
  }

  public JBCheckBox(@Nullable String text, boolean selected) {
    super(text, selected);
  }
}
