// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * Choices made per file or directory.
 */
public interface PerFileMappings<T> {
  @NotNull
  Map<VirtualFile, T> getMappings();

  void setMappings(@NotNull Map<VirtualFile, T> mappings);
}
