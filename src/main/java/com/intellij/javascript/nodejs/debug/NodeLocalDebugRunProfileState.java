package com.intellij.javascript.nodejs.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import org.jetbrains.annotations.NotNull;

/**
 * The state of a run configuration that starts a local Node.js process, with the debugger listening on a given
 * port or without debugging.
 */
public interface NodeLocalDebugRunProfileState extends RunProfileState {
  /**
   * @param debugPort the port the Node.js process accepts the debugger on, or -1 to run without debugging
   */
  @NotNull
  ExecutionResult execute(int debugPort) throws ExecutionException;

  /**
   * Replaces the command line printed at the top of the console by a short text.
   */
  void foldCommandLine(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler);

  /**
   * The executor and runner are ignored, so this path runs without debugging whichever executor
   * starts it.
   */
  @Override
  default ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    // -1: no debugging
    return execute(-1);
  }
}
