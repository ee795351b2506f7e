/*
 * Supplies the TypeScript definition files source to the additional downloadable web library
 * provider interface.
 */
package com.intellij.lang.javascript.library.download;

import com.intellij.webcore.libraries.ui.download.AdditionalDownloadableLibraryProvider;
import com.intellij.webcore.libraries.ui.download.DownloadableWebLibrariesSource;

import org.jetbrains.annotations.NotNull;

public class TypeScriptStubsDownloaderProvider implements AdditionalDownloadableLibraryProvider {
  @Override
  @NotNull
  public DownloadableWebLibrariesSource getLibrarySource() {
    // A new source object is built on each call.
    return new TypeScriptDefinitionFilesSource();
  }
}
