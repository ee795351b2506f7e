// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import java.util.Locale;

public final class SystemInfo {
  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
  private static final String OS_VERSION = System.getProperty("os.version", "").toLowerCase(Locale.ENGLISH);

  public static final boolean isWindows = OS_NAME.startsWith("windows");
  public static final boolean isMac = OS_NAME.startsWith("mac");
  public static final boolean isLinux = OS_NAME.startsWith("linux");
  public static final boolean isUnix = !isWindows;
  public static final boolean isFileSystemCaseSensitive = isUnix && !isMac;
  public static final boolean isMacOSLeopard = isMac && compareVersions(OS_VERSION, "10.5") >= 0;

  private SystemInfo() {
  }

  private static int compareVersions(String v1, String v2) {
    String[] p1 = v1.split("\\.");
    String[] p2 = v2.split("\\.");
    for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
      int n1 = i < p1.length ? parse(p1[i]) : 0;
      int n2 = i < p2.length ? parse(p2[i]) : 0;
      if (n1 != n2) return Integer.compare(n1, n2);
    }
    return 0;
  }

  private static int parse(String s) {
    try {
      return Integer.parseInt(s.replaceAll("\\D.*", ""));
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }
}
