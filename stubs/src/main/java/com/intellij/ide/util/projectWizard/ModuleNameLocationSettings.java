// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.projectWizard;

import org.jetbrains.annotations.NotNull;

public interface ModuleNameLocationSettings {
  @NotNull
  String getModuleName();

  void setModuleName(@NotNull String moduleName);
}
