// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public abstract class VirtualFileVisitor<T> {
  public boolean visitFile(@NotNull VirtualFile file) {
    return true;
  }
}
