// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress;

public abstract class ProgressIndicatorProvider {
  public static void checkCanceled() throws ProcessCanceledException {
    ProgressManager.checkCanceled();
  }
}
