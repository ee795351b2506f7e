// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.plugins.watcher.config;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.model.TaskOptions;
import java.util.List;

public interface OutputFilesHandler {
  void handleRefresh(DataContext context, VirtualFile mainFile, TaskOptions options, List<VirtualFile> outputFiles);
}
