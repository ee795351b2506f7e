// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.project;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();

  private final Project myDefaultProject = new DefaultProject();

  @NotNull
  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public Project @NotNull [] getOpenProjects() {
    // Always empty in this stub, while the host returns each open project.
    return new Project[0];
  }

  @NotNull
  public Project getDefaultProject() {
    return myDefaultProject;
  }

  /**
   * The listener is dropped, so projectClosed is never delivered, unlike the host.
   */
  public void addProjectManagerListener(@NotNull Project project, @NotNull ProjectManagerListener listener) {
  }

  public void removeProjectManagerListener(@NotNull Project project, @NotNull ProjectManagerListener listener) {
  }

  /**
   * The template project: no base directory, never disposed.
   */
  private static final class DefaultProject extends UserDataHolderBase implements Project {
    @NotNull
    @Override
    public String getName() {
      return "Default (Template) Project";
    }

    @Nullable
    @Override
    public VirtualFile getBaseDir() {
      return null;
    }

    @Nullable
    @Override
    public String getBasePath() {
      return null;
    }

    @Override
    public boolean isDefault() {
      return true;
    }

    @Override
    public void dispose() {
    }
  }
}
