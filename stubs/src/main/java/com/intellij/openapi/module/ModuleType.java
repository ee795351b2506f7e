// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModuleType<T> {
  private final String myId;

  protected ModuleType(@NotNull String id) {
    myId = id;
  }

  @NotNull
  public final String getId() {
    return myId;
  }

  @Nullable
  public static ModuleType<?> get(@NotNull Module module) {
    return null;
  }
}
