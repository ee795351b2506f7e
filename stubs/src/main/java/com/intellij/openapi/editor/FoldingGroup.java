// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public final class FoldingGroup {
  private final String myDebugName;

  private FoldingGroup(@NotNull String debugName) {
    myDebugName = debugName;
  }

  @NotNull
  public static FoldingGroup newGroup(@NotNull String debugName) {
    return new FoldingGroup(debugName);
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
