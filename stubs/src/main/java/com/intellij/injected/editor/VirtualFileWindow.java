// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.injected.editor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * The file of an injected fragment, living in its host's file.
 */
public interface VirtualFileWindow {
  @NotNull
  VirtualFile getDelegate();
}
