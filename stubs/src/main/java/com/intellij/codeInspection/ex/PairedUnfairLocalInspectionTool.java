// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection.ex;

import org.jetbrains.annotations.NotNull;

/**
 * An unfair local inspection with a batch inspection standing in for it.
 */
public interface PairedUnfairLocalInspectionTool extends UnfairLocalInspectionTool {
  @NotNull
  String getInspectionForBatchShortName();
}
