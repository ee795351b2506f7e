// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import java.nio.charset.Charset;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A handler that first asks the process to stop and kills it when asked again.
 */
public class KillableProcessHandler extends OSProcessHandler {
  private boolean myShouldKillProcessSoftly = true;
  private boolean myShouldKillProcessSoftlyWithWinP;

  public KillableProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  public KillableProcessHandler(@NotNull Process process, @Nullable String commandLine, @NotNull Charset charset) {
    super(process, commandLine, charset);
  }

  public boolean shouldKillProcessSoftly() {
    return myShouldKillProcessSoftly;
  }

  public void setShouldKillProcessSoftly(boolean shouldKillProcessSoftly) {
    myShouldKillProcessSoftly = shouldKillProcessSoftly;
  }

  public void setShouldKillProcessSoftlyWithWinP(boolean shouldKillProcessSoftlyWithWinP) {
    myShouldKillProcessSoftlyWithWinP = shouldKillProcessSoftlyWithWinP;
  }

  /**
   * Always true here; the IDE checks whether the process can be killed.
   */
  public boolean canKillProcess() {
    return true;
  }

  public void killProcess() {
    myProcess.descendants().forEach(ProcessHandle::destroyForcibly);
    myProcess.destroyForcibly();
  }

  @Override
  protected void destroyProcessImpl() {
    if (myShouldKillProcessSoftly) {
      // A soft stop here is the JDK destroy of the process and its descendants, not the interrupt
      // signal the IDE sends on Unix.
      super.destroyProcessImpl();
    }
    else {
      killProcess();
    }
  }
}
