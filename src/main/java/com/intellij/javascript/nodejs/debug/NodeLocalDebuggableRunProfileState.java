package com.intellij.javascript.nodejs.debug;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

/**
 * The state of a run configuration that starts a local Node.js process and lets the debugger configure its
 * command line (the process may start Node.js indirectly, like an npm script does).
 */
public interface NodeLocalDebuggableRunProfileState extends RunProfileState {

  /**
   * @param configurator configures the command line for debugging, or null to run without debugging
   */
  @NotNull
  Promise<ExecutionResult> execute(@Nullable CommandLineDebugConfigurator configurator);

  /**
   * Replaces the command line printed at the top of the console by a short text.
   */
  void foldCommandLine(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler);
}
