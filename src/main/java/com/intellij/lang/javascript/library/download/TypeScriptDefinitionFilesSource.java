/*
 * Supplies the community TypeScript stub packages to a table callback, reusing the shared cache
 * file when it is under 30 minutes old and otherwise downloading it first; a file that fails to
 * parse is deleted.
 */
package com.intellij.lang.javascript.library.download;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.download.DownloadableFileSetVersions;
import com.intellij.webcore.libraries.ui.download.DownloadableFileSetDescriptionWithUrl;
import com.intellij.webcore.libraries.ui.download.DownloadableWebLibrariesSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TypeScriptDefinitionFilesSource extends DownloadableWebLibrariesSource {
  TypeScriptDefinitionFilesSource() {
    super("TypeScript community stubs", false);
  }

  public void prepareTableModel(DownloadableFileSetVersions.FileSetVersionsCallback<DownloadableFileSetDescriptionWithUrl> callback) {
    File cacheFile = TypeScriptAllStubsFile.getAllTsStubDescriptionsCacheFile();

    // Example: a file modified 10 minutes ago is reported at once and then downloaded again,
    // unless another download is already running.
    if (cacheFile.isFile() && cacheFile.lastModified() > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30)) {
      try {
        callback.onSuccess(TypeScriptAllStubsFile.INSTANCE.parseDescriptions(cacheFile));
        TypeScriptAllStubsFile.INSTANCE.downloadTsStubDescriptionsCacheFile(false);
        return;
      }
      catch (IOException ignored) {
        FileUtil.delete(cacheFile);
      }
    }
    try {
      // Waits for any running download, so the parse below reads a complete file.
      TypeScriptAllStubsFile.INSTANCE.downloadTsStubDescriptionsCacheFile(true);
    }
    catch (IOException e) {
      callback.onError(e.getMessage());
      return;
    }

    try {
      callback.onSuccess(TypeScriptAllStubsFile.INSTANCE.parseDescriptions(cacheFile));
    }
    catch (IOException e) {
      // Deleting the unparsable file makes the next call download it again instead of reusing it.
      FileUtil.delete(cacheFile);
      callback.onError(e.getMessage());
    }
  }
}
