// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

public class DefaultDebugExecutor extends Executor {
  public static final String EXECUTOR_ID = "Debug";
  private static final DefaultDebugExecutor ourInstance = new DefaultDebugExecutor();

  @NotNull
  public static Executor getDebugExecutorInstance() {
    return ourInstance;
  }

  @NotNull
  @Override
  public String getId() {
    return EXECUTOR_ID;
  }

  @NotNull
  @Override
  public String getToolWindowId() {
    return "Debug";
  }

  @Override
  public Icon getIcon() {
    // The IDE's executor returns its debug icon; this stub returns null.
    return null;
  }

  @NotNull
  @Override
  public String getActionName() {
    return "Debug";
  }
}
