// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.components;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Expands path macros ($PROJECT_DIR$, $USER_HOME$, ...); the stand-in knows only $USER_HOME$.
 */
public class PathMacroManager {
  @NotNull
  public static PathMacroManager getInstance(@NotNull ComponentManager componentManager) {
    return new PathMacroManager();
  }

  @Contract("null -> null; !null -> !null")
  public String expandPath(@Nullable String text) {
    if (text == null) return null;
    return text.replace("$USER_HOME$", System.getProperty("user.home"));
  }
}
