// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Takes the file types of a {@link FileTypeFactory} with the names their files have.
 */
public interface FileTypeConsumer {
  /** Registers the file type for its default extension. */
  void consume(@NotNull FileType fileType);

  /** Registers the file type for the extensions, separated by ';'. */
  void consume(@NotNull FileType fileType, @NonNls String extensions);

  void consume(@NotNull FileType fileType, FileNameMatcher @NotNull ... matchers);
}
