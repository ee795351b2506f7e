// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.ui;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConsoleView extends ExecutionConsole {
  void print(@NotNull String text, @NotNull ConsoleViewContentType contentType);

  void clear();

  void attachToProcess(@NotNull ProcessHandler processHandler);

  /**
   * Runs at once; the platform's console waits for pending output first.
   */
  default void performWhenNoDeferredOutput(@NotNull Runnable runnable) {
    runnable.run();
  }

  void addMessageFilter(@NotNull Filter filter);

  void printHyperlink(@NotNull String hyperlinkText, @Nullable HyperlinkInfo info);

  int getContentSize();

  AnAction @NotNull [] createConsoleActions();
}
