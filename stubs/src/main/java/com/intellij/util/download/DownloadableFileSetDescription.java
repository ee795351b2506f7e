// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.download;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * A named, versioned set of files to download.
 */
public interface DownloadableFileSetDescription {
  @NotNull
  String getName();

  @NotNull
  String getVersionString();

  @NotNull
  List<? extends DownloadableFileDescription> getFiles();
}
