// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.indexing;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public final class IndexingDataKeys {
  public static final Key<VirtualFile> VIRTUAL_FILE = Key.create("Context virtual file");

  private IndexingDataKeys() {
  }
}
