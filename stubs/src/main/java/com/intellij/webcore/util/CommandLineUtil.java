// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.util;

import com.intellij.execution.configurations.GeneralCommandLine;
import java.io.File;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommandLineUtil {
  private CommandLineUtil() {
  }

  /**
   * Sets the working directory of the command line; with {@code passAsEnvVariable} it is also
   * passed in the PWD environment variable.
   */
  public static void setWorkingDirectory(@NotNull GeneralCommandLine commandLine, @Nullable File workingDirectory, boolean passAsEnvVariable) {
    commandLine.withWorkDirectory(workingDirectory);
    if (passAsEnvVariable && workingDirectory != null) {
      commandLine.getEnvironment().put("PWD", workingDirectory.getAbsolutePath());
    }
  }
}
