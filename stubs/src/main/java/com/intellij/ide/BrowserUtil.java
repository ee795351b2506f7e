// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

/**
 * No browser is started: a URL to open is dropped.
 */
public final class BrowserUtil {
  private BrowserUtil() {
  }

  public static void open(@NotNull String url) {
  }
}
