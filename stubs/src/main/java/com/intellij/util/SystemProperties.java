// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class SystemProperties {
  private SystemProperties() {
  }

  @NotNull
  public static String getUserHome() {
    return System.getProperty("user.home", "");
  }
}
