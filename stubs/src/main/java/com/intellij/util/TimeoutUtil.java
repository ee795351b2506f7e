// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

public final class TimeoutUtil {
  private TimeoutUtil() {
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Milliseconds since the given {@link System#nanoTime()} value.
   */
  public static long getDurationMillis(long startNanoTime) {
    return (System.nanoTime() - startNanoTime) / 1_000_000;
  }
}
