// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

/**
 * Prints "Process finished with exit code N" to the handler's output when its process ends.
 */
public final class ProcessTerminatedListener extends ProcessAdapter {
  private ProcessTerminatedListener() {
  }

  public static void attach(@NotNull ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessTerminatedListener());
  }

  @Override
  public void processTerminated(@NotNull ProcessEvent event) {
    ProcessHandler processHandler = event.getProcessHandler();
    processHandler.removeProcessListener(this);
    processHandler.notifyTextAvailable("\nProcess finished with exit code " + event.getExitCode() + "\n", ProcessOutputTypes.SYSTEM);
  }
}
