// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface ModuleRootModel {
  @NotNull
  Module getModule();

  ContentEntry @NotNull [] getContentEntries();

  VirtualFile @NotNull [] getContentRoots();

  VirtualFile @NotNull [] getExcludeRoots();
}
