package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Told after the set of configuration files of the project, or one of them, changed.
 */
public interface TypeScriptConfigsChangedListener {
  /**
   * Called with the configuration files once the change is done.
   */
  void afterUpdate(@NotNull Collection<VirtualFile> configs);
}
