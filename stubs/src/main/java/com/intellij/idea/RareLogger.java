// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.idea;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A logger that writes each distinct message at most once.
 */
public final class RareLogger {
  private RareLogger() {
  }

  @NotNull
  public static Logger wrap(@NotNull Logger logger, boolean fullLogging) {
    // Returned unwrapped here, so every repeated message is written, unlike IntelliJ.
    return logger;
  }
}
