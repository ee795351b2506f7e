// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFileCreateEvent extends VFileEvent {
  private final VirtualFile myParent;
  private final String myChildName;

  public VFileCreateEvent(@Nullable Object requestor, @NotNull VirtualFile parent, @NotNull String childName) {
    super(requestor);
    myParent = parent;
    myChildName = childName;
  }

  @NotNull
  @Override
  public String getPath() {
    // Always adds "/", so parent "/" gives "//name", unlike the IDE.
    return myParent.getPath() + "/" + myChildName;
  }

  @Nullable
  @Override
  public VirtualFile getFile() {
    return myParent.findChild(myChildName);
  }
}
