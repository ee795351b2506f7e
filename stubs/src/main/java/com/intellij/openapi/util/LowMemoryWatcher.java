// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

/**
 * Runs listeners when memory runs low; the stand-in never reports low memory.
 */
public final class LowMemoryWatcher {
  private LowMemoryWatcher() {
  }

  public static void register(@NotNull Runnable runnable, @NotNull Disposable parentDisposable) {
  }
}
