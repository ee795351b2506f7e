// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.EventObject;

public class ModuleRootEvent extends EventObject {
  public ModuleRootEvent(@NotNull Project project) {
    super(project);
  }

  @NotNull
  public Project getProject() {
    return (Project)getSource();
  }
}
