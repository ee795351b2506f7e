// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress;

public interface PerformInBackgroundOption {
  boolean shouldStartInBackground();

  PerformInBackgroundOption ALWAYS_BACKGROUND = () -> true;

  PerformInBackgroundOption DEAF = () -> true;
}
