// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

/**
 * Adjusts the command and environment of the local terminal.
 */
public abstract class LocalTerminalCustomizer {
  public String[] customizeCommandAndEnvironment(Project project, String[] command, Map<String, String> envs) {
    return command;
  }

  @Nullable
  public UnnamedConfigurable getConfigurable(Project project) {
    return null;
  }
}
