package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Makes a command line built for Node.js run with a particular interpreter: sets the executable and
 * adapts the arguments to where the interpreter runs.
 */
public abstract class NodeCommandLineConfigurator {

  /**
   * Changes the given command line in place.
   */
  public abstract void configure(@NotNull GeneralCommandLine commandLine) throws ExecutionException;

  /**
   * @return the path under which the process started by this configurator sees the given local file
   */
  public abstract String convertLocalPathToRemote(@NotNull String localPath);

  @NotNull
  public static NodeCommandLineConfigurator find(@NotNull NodeJsInterpreter interpreter) throws ExecutionException {
    // Only local and WSL interpreters can start processes; any other type ends in an
    // ExecutionException that names it.
    if (interpreter instanceof NodeJsLocalInterpreter) {
      NodeJsLocalInterpreter localInterpreter = NodeJsLocalInterpreter.castAndValidate(interpreter);
      return new NodeLocalCommandLineConfigurator(localInterpreter);
    }
    if (interpreter instanceof WslNodeInterpreter) {
      return new WslCommandLineConfigurator((WslNodeInterpreter)interpreter);
    }
    throw new ExecutionException("Cannot run processes with " + interpreter.getPresentableName() +
                                 ": please specify a local or WSL Node.js interpreter");
  }

  @NotNull
  public static NodeCommandLineConfigurator find(@NotNull NodeJsInterpreterRef interpreterRef,
                                                 @NotNull Project project) throws ExecutionException {
    // The reference is resolved against the given project on every call; nothing is kept here.
    return find(interpreterRef.resolveNotNull(project));
  }
}
