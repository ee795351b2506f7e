// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import javax.swing.JCheckBox;

public class NonFocusableCheckBox extends JCheckBox {
  public NonFocusableCheckBox() {
    setFocusable(false);
  }

  public NonFocusableCheckBox(String text) {
    super(text);
    setFocusable(false);
  }
}
