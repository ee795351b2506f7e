// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components.fields;

import javax.swing.JTextField;

public class ExpandableTextField extends JTextField {
  public ExpandableTextField() {
  }
}
