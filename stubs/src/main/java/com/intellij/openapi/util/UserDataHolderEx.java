// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public interface UserDataHolderEx extends UserDataHolder {
  /**
   * Stores the value unless one is there already; gives the value that ends up stored.
   */
  @NotNull
  <T> T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value);
}
