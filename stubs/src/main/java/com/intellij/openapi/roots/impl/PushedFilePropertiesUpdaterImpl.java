// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.impl;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class PushedFilePropertiesUpdaterImpl extends PushedFilePropertiesUpdater {
  public static void invokeConcurrentlyIfPossible(@NotNull List<? extends Runnable> tasks) {
    // Runs the tasks one by one on this thread, never concurrently.
    for (Runnable task : tasks) {
      task.run();
    }
  }
}
