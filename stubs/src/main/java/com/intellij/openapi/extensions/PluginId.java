// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns ids, so the same string always yields the same PluginId instance.
 */
public final class PluginId {
  private static final Map<String, PluginId> ourRegisteredIds = new ConcurrentHashMap<>();

  private final String myIdString;

  private PluginId(@NotNull String idString) {
    myIdString = idString;
  }

  @NotNull
  public static PluginId getId(@NonNls @NotNull String idString) {
    return ourRegisteredIds.computeIfAbsent(idString, PluginId::new);
  }

  @NotNull
  public String getIdString() {
    return myIdString;
  }

  @Override
  public String toString() {
    return myIdString;
  }
}
