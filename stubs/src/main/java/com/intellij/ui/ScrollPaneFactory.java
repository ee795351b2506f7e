// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.Nullable;

public final class ScrollPaneFactory implements ScrollPaneConstants {
  private ScrollPaneFactory() {
  }

  public static JScrollPane createScrollPane(@Nullable Component view) {
    return new JScrollPane(view);
  }

  public static JScrollPane createScrollPane(@Nullable Component view, int vsbPolicy, int hsbPolicy) {
    return new JScrollPane(view, vsbPolicy, hsbPolicy);
  }
}
