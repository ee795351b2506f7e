// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;

public final class OpenSourceUtil {
  private OpenSourceUtil() {
  }

  public static void navigate(boolean requestFocus, Navigatable @NotNull ... navigatables) {
    for (Navigatable navigatable : navigatables) {
      if (navigatable != null && navigatable.canNavigate()) {
        navigatable.navigate(requestFocus);
      }
    }
  }
}
