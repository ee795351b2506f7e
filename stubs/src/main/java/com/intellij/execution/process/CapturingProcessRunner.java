// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

/**
 * Starts a handler's process, collects its stdout and stderr and waits for it to end.
 */
public class CapturingProcessRunner {
  private final ProcessOutput myOutput = new ProcessOutput();
  private final ProcessHandler myProcessHandler;

  public CapturingProcessRunner(@NotNull BaseOSProcessHandler processHandler) {
    this((ProcessHandler)processHandler);
  }

  CapturingProcessRunner(@NotNull ProcessHandler processHandler) {
    myProcessHandler = processHandler;
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        String text = event.getText();
        if (text == null) {
          return;
        }
        if (ProcessOutputType.isStderr(outputType)) {
          myOutput.appendStderr(text);
        }
        else if (ProcessOutputType.isStdout(outputType)) {
          myOutput.appendStdout(text);
        }
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        myOutput.setExitCode(event.getExitCode());
      }
    });
  }

  @NotNull
  public ProcessOutput runProcess() {
    myProcessHandler.startNotify();
    myProcessHandler.waitFor();
    return myOutput;
  }

  @NotNull
  public ProcessOutput runProcess(int timeoutInMilliseconds) {
    return runProcess(timeoutInMilliseconds, true);
  }

  @NotNull
  public ProcessOutput runProcess(int timeoutInMilliseconds, boolean destroyOnTimeout) {
    if (timeoutInMilliseconds <= 0) {
      return runProcess();
    }
    myProcessHandler.startNotify();
    if (!myProcessHandler.waitFor(timeoutInMilliseconds)) {
      myOutput.setTimeout();
      if (destroyOnTimeout) {
        myProcessHandler.destroyProcess();
        myProcessHandler.waitFor(1000);
      }
    }
    return myOutput;
  }

  /**
   * Waits in short steps so that a cancelled indicator stops the wait.
   */
  @NotNull
  public ProcessOutput runProcess(@NotNull ProgressIndicator indicator, int timeoutInMilliseconds, boolean destroyOnTimeout) {
    myProcessHandler.startNotify();
    long start = System.currentTimeMillis();
    while (!myProcessHandler.waitFor(100)) {
      if (indicator.isCanceled()) {
        myOutput.setCancelled();
        if (destroyOnTimeout) {
          myProcessHandler.destroyProcess();
        }
        break;
      }
      if (timeoutInMilliseconds > 0 && System.currentTimeMillis() - start > timeoutInMilliseconds) {
        myOutput.setTimeout();
        if (destroyOnTimeout) {
          myProcessHandler.destroyProcess();
        }
        break;
      }
    }
    return myOutput;
  }
}
