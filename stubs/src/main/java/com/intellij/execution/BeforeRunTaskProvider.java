// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.Key;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BeforeRunTaskProvider<T extends BeforeRunTask<?>> {
  public abstract Key<T> getId();

  public abstract String getName();

  @Nullable
  public Icon getIcon() {
    return null;
  }

  @Nullable
  public Icon getTaskIcon(@NotNull T task) {
    return null;
  }

  public String getDescription(@NotNull T task) {
    return getName();
  }

  public boolean isConfigurable() {
    return false;
  }

  @Nullable
  public abstract T createTask(@NotNull RunConfiguration runConfiguration);

  public boolean configureTask(@NotNull RunConfiguration runConfiguration, @NotNull T task) {
    return false;
  }

  public boolean canExecuteTask(@NotNull RunConfiguration configuration, @NotNull T task) {
    return true;
  }

  public abstract boolean executeTask(@NotNull DataContext context,
                                      @NotNull RunConfiguration configuration,
                                      @NotNull ExecutionEnvironment env,
                                      @NotNull T task);
}
