// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.javaee;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ExternalResourceManagerEx extends ExternalResourceManager {
  private static final ExternalResourceManagerEx INSTANCE = new ExternalResourceManagerEx();

  @NotNull
  public static ExternalResourceManagerEx getInstanceEx() {
    return INSTANCE;
  }

  @NotNull
  public String getDefaultHtmlDoctype(@NotNull Project project) {
    // Fixed here and the project is ignored, unlike IntelliJ, which uses the project's settings.
    return "html";
  }
}
