// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The debug sessions of a project; none run here.
 */
public class XDebuggerManager {
  /**
   * Never filled in this stub, so no sessions or debug processes are ever found here.
   */
  private final List<XDebugSession> mySessions = new ArrayList<>();

  @NotNull
  public static XDebuggerManager getInstance(@NotNull Project project) {
    XDebuggerManager manager = project.getService(XDebuggerManager.class);
    return manager != null ? manager : new XDebuggerManager();
  }

  @NotNull
  public XDebugSession[] getDebugSessions() {
    return mySessions.toArray(new XDebugSession[0]);
  }

  @NotNull
  public <T extends XDebugProcess> List<? extends T> getDebugProcesses(@NotNull Class<T> processClass) {
    List<T> result = new ArrayList<>();
    for (XDebugSession session : mySessions) {
      XDebugProcess process = session.getDebugProcess();
      if (processClass.isInstance(process)) {
        result.add(processClass.cast(process));
      }
    }
    return result;
  }

  @NotNull
  public XDebugSession startSession(@NotNull ExecutionEnvironment environment, @NotNull XDebugProcessStarter processStarter)
    throws ExecutionException {
    // This stub always throws, unlike the IDE's manager, which starts a debug session.
    throw new ExecutionException("Debugging is not available");
  }
}
