// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.util;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the output of a handler's process into a {@link ProcessOutput}.
 */
public class ProcessOutputCatcher extends ProcessAdapter {
  private final ProcessHandler myProcessHandler;
  private final ProcessOutput myOutput = new ProcessOutput();

  public ProcessOutputCatcher(@NotNull ProcessHandler processHandler) {
    myProcessHandler = processHandler;
    processHandler.addProcessListener(this);
  }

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

  @NotNull
  public ProcessOutput getOutput() {
    return myOutput;
  }

  public void startNotify() {
    myProcessHandler.startNotify();
  }

  /**
   * Waits for the process to end.
   */
  public void run() {
    myProcessHandler.waitFor();
  }

  /**
   * Waits at most the given time; true when the process has ended.
   */
  public boolean run(long timeoutInMilliseconds) {
    return myProcessHandler.waitFor(timeoutInMilliseconds);
  }

  /**
   * Starts the process and waits for it; a timeout or a cancelled indicator stops it and is marked in the output.
   */
  @NotNull
  public ProcessOutput run(@Nullable ProgressIndicator indicator, long timeoutInMilliseconds) {
    startNotify();
    long start = System.currentTimeMillis();
    while (!myProcessHandler.waitFor(100)) {
      if (indicator != null && indicator.isCanceled()) {
        myOutput.setCancelled();
        terminateAndWait();
        break;
      }
      if (timeoutInMilliseconds > 0 && System.currentTimeMillis() - start > timeoutInMilliseconds) {
        myOutput.setTimeout();
        terminateAndWait();
        break;
      }
    }
    return myOutput;
  }

  public void terminateAndWait() {
    myProcessHandler.destroyProcess();
    myProcessHandler.waitFor(1000);
  }
}
