// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.clones.configuration;

import org.jetbrains.annotations.NotNull;

/**
 * Settings stored under a key; the values are kept in memory here.
 */
public class PersistentIdeaSettings {
  private final String myKey;

  public PersistentIdeaSettings(@NotNull String key) {
    myKey = key;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }
}
