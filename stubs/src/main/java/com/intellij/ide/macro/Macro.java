// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Macro {
  public static final class ExecutionCancelledException extends Exception {
  }

  @NonNls
  @NotNull
  public abstract String getName();

  @NotNull
  public abstract String getDescription();

  @Nullable
  public abstract String expand(@NotNull DataContext dataContext) throws ExecutionCancelledException;
}
