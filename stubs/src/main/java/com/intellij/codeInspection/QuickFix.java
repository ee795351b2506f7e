// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * A fix for a problem: its name as shown to the user, the family it belongs to, and the fix itself.
 */
public interface QuickFix<D extends CommonProblemDescriptor> {
  /**
   * The name shown in the list of fixes; by default the family name.
   */
  @NotNull
  default String getName() {
    return getFamilyName();
  }

  @NotNull
  String getFamilyName();

  void applyFix(@NotNull Project project, @NotNull D descriptor);
}
