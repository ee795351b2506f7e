// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ModuleHelper {
  private ModuleHelper() {
  }

  public static Module @NotNull [] getModules(@NotNull Project project) {
    return ModuleManager.getInstance(project).getModules();
  }
}
