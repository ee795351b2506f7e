// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.icons;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public interface CompositeIcon extends Icon {
  @Nullable
  Icon getIcon(int i);

  int getIconCount();
}
