// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries.ui.download;

import org.jetbrains.annotations.NotNull;

public interface AdditionalDownloadableLibraryProvider {
  @NotNull
  DownloadableWebLibrariesSource getLibrarySource();
}
