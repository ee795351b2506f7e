package com.intellij.javascript.nodejs.library;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Learns about the package.json files of the packages installed in node_modules directories: see
 * {@link NodeModulesDirectoryManager#addNodeModulesPackageJsonListener}.
 */
@FunctionalInterface
public interface NodeModulesPackageJsonListener {

  /**
   * CONTENT_CHANGED means the file still exists but its text changed.
   */
  enum ChangeType {
    ADDED, REMOVED, CONTENT_CHANGED
  }

  /**
   * Called on the thread of the file system events: no long operations.
   *
   * @param packageName the name of the package the package.json belongs to
   */
  void onPackageJsonChanged(@NotNull String packageName, @NotNull VirtualFile packageJson, @NotNull ChangeType changeType);
}
