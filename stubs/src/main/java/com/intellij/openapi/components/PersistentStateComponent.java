// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A component whose state the host saves and loads.
 */
public interface PersistentStateComponent<T> {
  @Nullable
  T getState();

  void loadState(@NotNull T state);
}
