// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface FileHyperlinkRawDataFinder {
  @NotNull
  List<FileHyperlinkRawData> find(@NotNull String line);
}
