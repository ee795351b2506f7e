// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

public class DefaultRunExecutor extends Executor {
  public static final String EXECUTOR_ID = "Run";
  private static final DefaultRunExecutor ourInstance = new DefaultRunExecutor();

  @NotNull
  public static Executor getRunExecutorInstance() {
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
    return "Run";
  }

  @Override
  public Icon getIcon() {
    // The IDE's executor returns its run icon; this stub returns null.
    return null;
  }

  @NotNull
  @Override
  public String getActionName() {
    return "Run";
  }
}
