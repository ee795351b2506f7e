// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

public class JBScrollPane extends JScrollPane {
  public JBScrollPane() {
  }

  public JBScrollPane(@Nullable Component view) {
    super(view);
  }

  public JBScrollPane(@Nullable Component view, int vsbPolicy, int hsbPolicy) {
    super(view, vsbPolicy, hsbPolicy);
  }

  @Nullable
  public static JScrollPane findScrollPane(@Nullable Component c) {
    return c == null ? null : (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, c);
  }
}
