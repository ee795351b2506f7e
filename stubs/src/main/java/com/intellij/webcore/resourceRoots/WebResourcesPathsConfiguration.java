// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.resourceRoots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The folders marked as web resource roots in a project; none are marked here.
 */
public class WebResourcesPathsConfiguration {
  private final List<VirtualFile> myResourceDirectories = new ArrayList<>();

  @NotNull
  public static WebResourcesPathsConfiguration getInstance(@NotNull Project project) {
    WebResourcesPathsConfiguration configuration = project.getService(WebResourcesPathsConfiguration.class);
    return configuration != null ? configuration : new WebResourcesPathsConfiguration();
  }

  @NotNull
  public List<VirtualFile> getResourceDirectories() {
    return new ArrayList<>(myResourceDirectories);
  }
}
