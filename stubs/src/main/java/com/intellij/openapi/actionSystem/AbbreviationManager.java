// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AbbreviationManager {
  private static final AbbreviationManager ourInstance = new AbbreviationManager();

  @NotNull
  public static AbbreviationManager getInstance() {
    return ourInstance;
  }

  @NotNull
  public Set<String> getAbbreviations(@NotNull String actionId) {
    // Always empty, unlike the IDE.
    return Collections.emptySet();
  }

  public void remove(@NotNull String abbreviation, @NotNull String actionId) {
  }
}
