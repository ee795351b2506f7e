// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries.ui.download;

import com.intellij.util.download.DownloadableFileSetDescription;
import org.jetbrains.annotations.NotNull;

public interface DownloadableFileSetDescriptionWithUrl extends DownloadableFileSetDescription {
  @NotNull
  String getUrl();
}
