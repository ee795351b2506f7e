// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vcs;

import java.awt.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A version control state of a file and the color it is shown in.
 */
public final class FileStatus {
  public static final FileStatus NOT_CHANGED = new FileStatus("NOT_CHANGED", null);

  private final String myId;
  private final Color myColor;

  private FileStatus(@NotNull String id, @Nullable Color color) {
    myId = id;
    myColor = color;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @Nullable
  public Color getColor() {
    return myColor;
  }

  @Override
  public String toString() {
    return myId;
  }
}
