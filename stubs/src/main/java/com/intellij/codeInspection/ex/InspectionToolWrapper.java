// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.InspectionProfileEntry;
import org.jetbrains.annotations.NotNull;

/**
 * Holds an inspection in a profile.
 */
public abstract class InspectionToolWrapper<T extends InspectionProfileEntry> {
  private final T myTool;

  protected InspectionToolWrapper(@NotNull T tool) {
    myTool = tool;
  }

  @NotNull
  public T getTool() {
    return myTool;
  }

  @NotNull
  public String getShortName() {
    return myTool.getShortName();
  }

  @NotNull
  public String getDisplayName() {
    return myTool.getDisplayName();
  }
}
