// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * Where the host keeps its configuration and caches: folders under the system temporary folder for the stand-in,
 * unless the system properties {@code host.config.path} / {@code host.system.path} name others.
 */
public final class PathManager {
  private PathManager() {
  }

  @NotNull
  public static String getConfigPath() {
    return System.getProperty("host.config.path", new File(System.getProperty("java.io.tmpdir"), "host-config").getPath());
  }

  @NotNull
  public static String getSystemPath() {
    return System.getProperty("host.system.path", new File(System.getProperty("java.io.tmpdir"), "host-system").getPath());
  }
}
