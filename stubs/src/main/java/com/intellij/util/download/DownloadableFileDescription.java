// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.download;

import org.jetbrains.annotations.NotNull;

/**
 * A file to download: where from and under which name.
 */
public interface DownloadableFileDescription {
  @NotNull
  String getDownloadUrl();

  @NotNull
  String getDefaultFileName();
}
