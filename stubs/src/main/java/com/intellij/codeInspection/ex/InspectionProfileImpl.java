// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection.ex;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A profile kept in memory: the tools added to it (the host adds the registered inspections) and which
 * tools were turned on or off.
 */
public class InspectionProfileImpl implements InspectionProfile {
  private final Map<String, Boolean> myEnabled = new ConcurrentHashMap<>();
  private final Map<String, InspectionToolWrapper> myTools = new ConcurrentHashMap<>();

  @Override
  @Nullable
  public InspectionToolWrapper getInspectionTool(@NotNull String shortName, @Nullable PsiElement element) {
    return myTools.get(shortName);
  }

  @Override
  @Nullable
  public InspectionToolWrapper getInspectionTool(@NotNull String shortName, @NotNull Project project) {
    return myTools.get(shortName);
  }

  public void addTool(@NotNull InspectionToolWrapper toolWrapper) {
    myTools.put(toolWrapper.getShortName(), toolWrapper);
  }

  @Nullable
  public InspectionProfileEntry getUnwrappedTool(@NotNull String shortName, @NotNull PsiElement element) {
    InspectionToolWrapper wrapper = getInspectionTool(shortName, element);
    return wrapper == null ? null : wrapper.getTool();
  }

  @Override
  public boolean isToolEnabled(@Nullable HighlightDisplayKey key, @Nullable PsiElement element) {
    // A tool whose state was never set counts as off here, while the real profile starts each tool
    // from its own settings and enabled-by-default flag.
    return key != null && myEnabled.getOrDefault(key.toString(), false);
  }

  public void setToolEnabled(@NotNull String shortName, boolean enabled) {
    myEnabled.put(shortName, enabled);
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getErrorLevel(@NotNull HighlightDisplayKey key, @Nullable PsiElement element) {
    // Always WARNING whatever the key, unlike the real profile, which returns the level configured
    // for that tool.
    return HighlightDisplayLevel.WARNING;
  }
}
