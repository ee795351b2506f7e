// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;

public abstract class XDebugProcessStarter {
  @NotNull
  public abstract XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException;
}
