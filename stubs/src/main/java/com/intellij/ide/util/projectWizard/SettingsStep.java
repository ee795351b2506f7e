// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.projectWizard;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SettingsStep {
  void addSettingsField(@NotNull String label, @NotNull JComponent field);

  void addSettingsComponent(@NotNull JComponent component);

  @Nullable
  ModuleNameLocationSettings getModuleNameLocationSettings();
}
