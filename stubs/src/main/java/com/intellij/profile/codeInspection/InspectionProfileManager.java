// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the inspection profile in use.
 */
public class InspectionProfileManager {
  private final InspectionProfileImpl myCurrentProfile = new InspectionProfileImpl();

  @NotNull
  public static InspectionProfileManager getInstance(@NotNull Project project) {
    return InspectionProjectProfileManager.getInstance(project);
  }

  @NotNull
  public InspectionProfileImpl getCurrentProfile() {
    return myCurrentProfile;
  }
}
