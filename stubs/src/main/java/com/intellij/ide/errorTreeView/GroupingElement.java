// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.errorTreeView;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupingElement extends ErrorTreeElement {
  private final String myName;
  private final Object myData;
  private final VirtualFile myFile;

  public GroupingElement(@NotNull String name, @Nullable Object data, @Nullable VirtualFile file) {
    super(ErrorTreeElementKind.GENERIC);
    myName = name;
    myData = data;
    myFile = file;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public VirtualFile getFile() {
    return myFile;
  }

  @Override
  public String[] getText() {
    return new String[]{myName};
  }
}
