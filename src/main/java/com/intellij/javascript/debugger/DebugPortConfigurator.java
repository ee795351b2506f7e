/*
 * Adds the Node.js break-on-start inspect flag ahead of the run configuration's own parameters,
 * and gives the process output a filter that hides the lines Node.js prints about its inspector.
 */
package com.intellij.javascript.debugger;

import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

import java.util.function.UnaryOperator;

/**
 * Makes a Node.js process wait for the debugger on a port ("--inspect-brk=port") and hides the messages Node.js
 * prints about the debugger.
 */
public class DebugPortConfigurator extends CommandLineDebugConfigurator {
  private final int myDebugPort;

  public DebugPortConfigurator(int debugPort) {
    myDebugPort = debugPort;
  }

  @Override
  public void beforeBaseConfiguring(@NotNull GeneralCommandLine commandLine) {
    // Added in beforeBaseConfiguring so it precedes the script and its arguments; e.g. port 9229
    // gives "--inspect-brk=9229".
    commandLine.addParameter("--inspect-brk=" + myDebugPort);
  }

  @NotNull
  @Override
  public UnaryOperator<String> createMessagesFilter() {
    // Null hides the text; any other text passes through unchanged.
    return text -> isDebuggerMessage(text) ? null : text;
  }

  private static boolean isDebuggerMessage(@NotNull String text) {
    // Trimmed so surrounding whitespace and line breaks don't defeat the prefix and equality
    // checks.
    String line = text.trim();
    return line.startsWith("Debugger listening on ") ||
           line.startsWith("For help, see: https://nodejs.org/en/docs/inspector") ||
           line.equals("Debugger attached.") ||
           line.equals("Waiting for the debugger to disconnect...");
  }
}
