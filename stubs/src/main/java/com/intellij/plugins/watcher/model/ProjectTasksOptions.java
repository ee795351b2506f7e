// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.plugins.watcher.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The file watcher tasks of a project; none are set up here.
 */
public class ProjectTasksOptions {
  private final List<TaskOptions> myTasks = new ArrayList<>();

  @NotNull
  public static ProjectTasksOptions getInstance(@NotNull Project project) {
    ProjectTasksOptions options = project.getService(ProjectTasksOptions.class);
    return options != null ? options : new ProjectTasksOptions();
  }

  @NotNull
  public List<TaskOptions> getTaskOptions() {
    return myTasks;
  }

  /**
   * The tasks that watch files with this file's extension.
   */
  @NotNull
  public List<TaskOptions> findTasksForFile(@NotNull VirtualFile file) {
    List<TaskOptions> result = new ArrayList<>();
    String extension = file.getExtension();
    for (TaskOptions task : myTasks) {
      if (extension != null && extension.equals(task.getFileExtension())) {
        result.add(task);
      }
    }
    return result;
  }
}
