// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class LazyRangeMarkerFactory {
  @NotNull
  public static LazyRangeMarkerFactory getInstance(@NotNull Project project) {
    return new LazyRangeMarkerFactory() {
    };
  }

  @NotNull
  public RangeMarker createRangeMarker(@NotNull VirtualFile file, int line, int column, boolean persistent) {
    // This stub always throws; IntelliJ returns a marker.
    throw new UnsupportedOperationException("No documents for files in the stand-in: " + file.getPath());
  }
}
