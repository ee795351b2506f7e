package com.intellij.javascript.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

import java.util.function.UnaryOperator;

/**
 * Prepares the command line of a process for debugging: it adds its options before the run configuration
 * builds the command line and may adjust the complete command line afterwards.
 */
public abstract class CommandLineDebugConfigurator {

  /**
   * Called on the empty command line, before the run configuration adds its parameters.
   */
  public void beforeBaseConfiguring(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
  }

  /**
   * Called on the complete command line.
   */
  public void afterBaseConfiguring(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
  }

  /**
   * @return the filter the output of the debugged process passes through: it returns the text to show, or null
   * to hide the text
   */
  @NotNull
  public UnaryOperator<String> createMessagesFilter() {
    // By default nothing is hidden or changed. Subclasses that know the messages of their process
    // hide them here, as DebugPortConfigurator does.
    return UnaryOperator.identity();
  }
}
