// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XDebugSession {
  @NotNull
  Project getProject();

  @NotNull
  XDebugProcess getDebugProcess();

  @Nullable
  RunProfile getRunProfile();

  @NotNull
  String getSessionName();

  boolean isStopped();

  void stop();

  @NotNull
  RunContentDescriptor getRunContentDescriptor();
}
