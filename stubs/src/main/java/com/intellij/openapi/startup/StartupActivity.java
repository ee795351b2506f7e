// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Work run once a project is opened.
 */
public interface StartupActivity {
  void runActivity(@NotNull Project project);
}
