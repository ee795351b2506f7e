// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JBLabel extends JLabel {
  public JBLabel() {
  }

  public JBLabel(@NotNull String text) {
    super(text);
  }

  public JBLabel(@Nullable Icon image) {
    super(image);
  }

  public JBLabel(@Nullable Icon image, int horizontalAlignment) {
    super(image, horizontalAlignment);
  }

  public JBLabel(@NotNull String text, int horizontalAlignment) {
    super(text, horizontalAlignment);
  }

  public JBLabel(@NotNull String text, @Nullable Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
  }
}
