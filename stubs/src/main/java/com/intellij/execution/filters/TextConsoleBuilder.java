// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import com.intellij.execution.ui.ConsoleView;
import org.jetbrains.annotations.NotNull;

public abstract class TextConsoleBuilder {
  @NotNull
  public abstract ConsoleView getConsole();

  public abstract void addFilter(@NotNull Filter filter);

  public void filters(Filter @NotNull ... filters) {
    for (Filter filter : filters) {
      addFilter(filter);
    }
  }

  public abstract void setViewer(boolean isViewer);
}
