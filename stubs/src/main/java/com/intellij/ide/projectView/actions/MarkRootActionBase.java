// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.projectView.actions;

import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MarkRootActionBase {
  @Nullable
  public static ContentEntry findContentEntry(@NotNull ModifiableRootModel model, @NotNull VirtualFile vFile) {
    for (ContentEntry contentEntry : model.getContentEntries()) {
      VirtualFile root = contentEntry.getFile();
      if (root != null && VfsUtilCore.isAncestor(root, vFile, false)) {
        return contentEntry;
      }
    }
    return null;
  }
}
