// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.platform;

import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProjectTemplate {
  @NotNull
  String getName();

  @Nullable
  String getDescription();

  Icon getIcon();
}
