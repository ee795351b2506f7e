// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EventObject;

public class VirtualFileEvent extends EventObject {
  private final VirtualFile myFile;
  private final VirtualFile myParent;
  private final boolean myFromSave;

  public VirtualFileEvent(@Nullable Object requestor, @NotNull VirtualFile file, @Nullable VirtualFile parent, boolean fromSave) {
    super(requestor == null ? file : requestor);
    myFile = file;
    myParent = parent;
    myFromSave = fromSave;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }

  @Nullable
  public VirtualFile getParent() {
    return myParent;
  }

  public boolean isFromSave() {
    return myFromSave;
  }
}
