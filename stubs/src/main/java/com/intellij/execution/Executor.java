// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

public abstract class Executor {
  @NotNull
  public abstract String getId();

  @NotNull
  public abstract String getToolWindowId();

  public abstract Icon getIcon();

  @NotNull
  public abstract String getActionName();
}
