// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.impl.http;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public abstract class HttpVirtualFile extends VirtualFile {
  @Nullable
  public abstract RemoteFileInfo getFileInfo();
}
