// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.download;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Versions of downloadable file sets, found asynchronously.
 */
public interface DownloadableFileSetVersions<F extends DownloadableFileSetDescription> {
  abstract class FileSetVersionsCallback<F extends DownloadableFileSetDescription> {
    public abstract void onSuccess(@NotNull List<? extends F> versions);

    public void onError(@NotNull String errorMessage) {
    }
  }
}
