// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.ui.icons.RowIcon;

import org.jetbrains.annotations.NotNull;

public class IconManager {
  private static final IconManager ourInstance = new IconManager();

  @NotNull
  public static IconManager getInstance() {
    return ourInstance;
  }

  @NotNull
  public RowIcon createRowIcon(int iconCount) {
    return new RowIcon(iconCount);
  }
}
