// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public interface ModuleTypeWithWebFeatures {
  boolean hasWebFeatures(@NotNull Module module);

  static boolean isAvailable(@NotNull Module module) {
    ModuleType<?> moduleType = ModuleType.get(module);
    return !(moduleType instanceof ModuleTypeWithWebFeatures) || ((ModuleTypeWithWebFeatures)moduleType).hasWebFeatures(module);
  }
}
