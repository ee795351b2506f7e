// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.download.impl;

import com.intellij.util.download.DownloadableFileDescription;
import org.jetbrains.annotations.NotNull;

public class DownloadableFileDescriptionImpl implements DownloadableFileDescription {
  private final String myDownloadUrl;
  private final String myFileName;
  private final String myFileExtension;

  public DownloadableFileDescriptionImpl(@NotNull String downloadUrl, @NotNull String defaultFileName, @NotNull String fileExtension) {
    myDownloadUrl = downloadUrl;
    myFileName = defaultFileName;
    myFileExtension = fileExtension.startsWith(".") || fileExtension.isEmpty() ? fileExtension : "." + fileExtension;
  }

  @NotNull
  @Override
  public String getDownloadUrl() {
    return myDownloadUrl;
  }

  @NotNull
  @Override
  public String getDefaultFileName() {
    return myFileName + myFileExtension;
  }
}
