// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries.ui.download;

import com.intellij.util.download.DownloadableFileSetVersions;
import org.jetbrains.annotations.NotNull;

/**
 * A place libraries can be downloaded from, listing what it offers.
 */
public abstract class DownloadableWebLibrariesSource {
  private final String myName;
  private final boolean myCanBeSearched;

  protected DownloadableWebLibrariesSource(@NotNull String name, boolean canBeSearched) {
    myName = name;
    myCanBeSearched = canBeSearched;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public boolean canBeSearched() {
    return myCanBeSearched;
  }

  public abstract void prepareTableModel(DownloadableFileSetVersions.FileSetVersionsCallback<DownloadableFileSetDescriptionWithUrl> callback);
}
