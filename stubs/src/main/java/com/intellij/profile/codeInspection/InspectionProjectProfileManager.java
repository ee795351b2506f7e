// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.profile.codeInspection;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the inspection profile of a project; all projects share one in-memory profile here.
 */
public class InspectionProjectProfileManager extends InspectionProfileManager {
  private static final InspectionProjectProfileManager ourInstance = new InspectionProjectProfileManager();
  private final SeverityRegistrar mySeverityRegistrar = new SeverityRegistrar();

  @NotNull
  public static InspectionProjectProfileManager getInstance(@NotNull Project project) {
    // Every project gets this same manager here, while the IDE keeps one manager per project.
    return ourInstance;
  }

  @NotNull
  public SeverityRegistrar getSeverityRegistrar() {
    return mySeverityRegistrar;
  }

  /**
   * Whether the inspection is set to show nothing for the element.
   */
  public static boolean isInformationLevel(@NotNull String shortName, @NotNull PsiElement element) {
    HighlightDisplayKey key = HighlightDisplayKey.find(shortName);
    if (key == null) {
      return false;
    }
    return getInstance(element.getProject()).getCurrentProfile().getErrorLevel(key, element) == HighlightDisplayLevel.DO_NOT_SHOW;
  }
}
