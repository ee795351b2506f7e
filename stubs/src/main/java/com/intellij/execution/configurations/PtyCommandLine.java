// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * A command line meant to run in a terminal; here it starts the process as a plain one.
 */
public class PtyCommandLine extends GeneralCommandLine {
  private boolean myConsoleMode = true;
  private int myInitialColumns = -1;

  public PtyCommandLine() {
  }

  public PtyCommandLine(@NotNull List<String> command) {
    super(command);
  }

  @NotNull
  public PtyCommandLine withConsoleMode(boolean consoleMode) {
    myConsoleMode = consoleMode;
    return this;
  }

  public boolean isConsoleMode() {
    return myConsoleMode;
  }

  @NotNull
  public PtyCommandLine withInitialColumns(int initialColumns) {
    myInitialColumns = initialColumns;
    return this;
  }

  public int getInitialColumns() {
    return myInitialColumns;
  }
}
