// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.command;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs commands right away; there is no undo history.
 */
public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();

  @NotNull
  public static CommandProcessor getInstance() {
    return INSTANCE;
  }

  public void executeCommand(@Nullable Project project, @NotNull Runnable runnable, @Nullable String name, @Nullable Object groupId) {
    runnable.run();
  }

  public void executeCommand(@Nullable Project project, @NotNull Runnable runnable, @Nullable String name, @Nullable Object groupId,
                             @NotNull UndoConfirmationPolicy confirmationPolicy) {
    runnable.run();
  }

  public void executeCommand(@Nullable Project project, @NotNull Runnable runnable, @Nullable String name, @Nullable Object groupId,
                             @Nullable Document document) {
    runnable.run();
  }

  public void runUndoTransparentAction(@NotNull Runnable action) {
    action.run();
  }
}
