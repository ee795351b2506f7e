// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ColoredTextContainer {
  void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes);

  void setIcon(@Nullable Icon icon);

  void setToolTipText(@Nullable String text);
}
