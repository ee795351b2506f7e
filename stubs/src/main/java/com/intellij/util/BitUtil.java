// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

public final class BitUtil {
  private BitUtil() {
  }

  public static boolean isSet(int value, int mask) {
    return (value & mask) == mask;
  }
}
