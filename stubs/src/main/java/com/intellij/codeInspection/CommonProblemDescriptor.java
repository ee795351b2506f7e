// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A problem found by an inspection: its description and the fixes offered for it.
 */
public interface CommonProblemDescriptor {
  @NotNull
  String getDescriptionTemplate();

  QuickFix @Nullable [] getFixes();
}
