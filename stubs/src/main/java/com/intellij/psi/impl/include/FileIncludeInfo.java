// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.include;

import org.jetbrains.annotations.NotNull;

/**
 * One inclusion of another file, as a file's text names it.
 */
public final class FileIncludeInfo {
  public static final FileIncludeInfo[] EMPTY = new FileIncludeInfo[0];

  public final String fileName;
  public final String path;
  public final int offset;
  public final boolean runtimeOnly;

  public FileIncludeInfo(@NotNull String fileName, @NotNull String path, int offset, boolean runtimeOnly) {
    this.fileName = fileName;
    this.path = path;
    this.offset = offset;
    this.runtimeOnly = runtimeOnly;
  }

  public FileIncludeInfo(@NotNull String path, int offset) {
    this(path.substring(path.lastIndexOf('/') + 1), path, offset, false);
  }

  public FileIncludeInfo(@NotNull String path) {
    this(path, -1);
  }
}
