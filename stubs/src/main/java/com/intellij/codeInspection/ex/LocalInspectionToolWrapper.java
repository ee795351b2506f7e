// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.LocalInspectionTool;
import org.jetbrains.annotations.NotNull;

/**
 * Holds a local inspection in a profile.
 */
public class LocalInspectionToolWrapper extends InspectionToolWrapper<LocalInspectionTool> {
  public LocalInspectionToolWrapper(@NotNull LocalInspectionTool tool) {
    super(tool);
  }
}
