// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.plugins.watcher.problems;

/**
 * Whether a watcher shows its console on output, on errors, and whether it reports problems in the editor.
 */
public class FwOutputSettings {
  private final boolean myShowConsoleOnStdOut;
  private final boolean myShowConsoleOnStdErr;
  private final boolean myShowConsoleOnError;

  public FwOutputSettings(boolean showConsoleOnStdOut, boolean showConsoleOnStdErr, boolean showConsoleOnError) {
    myShowConsoleOnStdOut = showConsoleOnStdOut;
    myShowConsoleOnStdErr = showConsoleOnStdErr;
    myShowConsoleOnError = showConsoleOnError;
  }

  public boolean isShowConsoleOnStdOut() {
    return myShowConsoleOnStdOut;
  }

  public boolean isShowConsoleOnStdErr() {
    return myShowConsoleOnStdErr;
  }

  public boolean isShowConsoleOnError() {
    return myShowConsoleOnError;
  }
}
