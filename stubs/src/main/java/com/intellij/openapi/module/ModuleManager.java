// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * The stand-in's projects have no modules.
 */
public class ModuleManager {
  private static final ModuleManager INSTANCE = new ModuleManager();

  @NotNull
  public static ModuleManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public Module @NotNull [] getModules() {
    return Module.EMPTY_ARRAY;
  }
}
