// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Project extends ComponentManager {
  @NotNull
  String getName();

  @Nullable
  VirtualFile getBaseDir();

  @Nullable
  String getBasePath();

  default boolean isOpen() {
    return !isDisposed();
  }

  default boolean isDefault() {
    return false;
  }

  /**
   * Does nothing here.
   */
  default void save() {
  }
}
