/*
 * Configures a command line to run a local Node.js interpreter by setting its executable path;
 * local paths need no translation.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;

import org.jetbrains.annotations.NotNull;

public class NodeLocalCommandLineConfigurator extends NodeCommandLineConfigurator {

  private final NodeJsLocalInterpreter myInterpreter;

  public NodeLocalCommandLineConfigurator(@NotNull NodeJsLocalInterpreter interpreter) {
    myInterpreter = interpreter;
  }

  @Override
  public void configure(@NotNull GeneralCommandLine commandLine) {
    commandLine.setExePath(myInterpreter.getInterpreterSystemDependentPath());
  }

  @Override
  public String convertLocalPathToRemote(@NotNull String localPath) {
    return localPath;
  }
}
