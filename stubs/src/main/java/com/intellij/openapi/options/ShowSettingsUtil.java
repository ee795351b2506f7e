// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings dialog is never shown: editing is reported as cancelled.
 */
public class ShowSettingsUtil {
  private static final ShowSettingsUtil ourInstance = new ShowSettingsUtil();

  @NotNull
  public static ShowSettingsUtil getInstance() {
    return ourInstance;
  }

  @NotNull
  public static String getSettingsMenuName() {
    return "Settings";
  }

  public <T extends Configurable> void showSettingsDialog(@Nullable Project project, @NotNull Class<T> configurableClass) {
  }

  public boolean editConfigurable(@Nullable Project project, @NotNull Configurable configurable) {
    return false;
  }
}
