// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

/**
 * Which edition of the host runs; the stand-in is none of them.
 */
public final class PlatformUtils {
  private PlatformUtils() {
  }

  public static boolean isIntelliJ() {
    return false;
  }

  public static boolean isIdeaUltimate() {
    return false;
  }

  public static boolean isWebStorm() {
    return false;
  }
}
