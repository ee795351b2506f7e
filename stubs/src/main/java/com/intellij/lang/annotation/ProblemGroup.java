// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.Nullable;

/**
 * Groups problems that are suppressed or shown together.
 */
public interface ProblemGroup {
  @Nullable
  String getProblemName();
}
