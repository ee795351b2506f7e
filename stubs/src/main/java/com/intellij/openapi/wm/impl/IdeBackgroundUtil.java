// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.util.Key;

public final class IdeBackgroundUtil {
  public static final Key<Boolean> NO_BACKGROUND = Key.create("SUPPRESS_BACKGROUND");

  private IdeBackgroundUtil() {
  }
}
