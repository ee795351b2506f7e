// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectNameMacro extends Macro {
  @NotNull
  @Override
  public String getName() {
    return "ProjectName";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Project name";
  }

  @Nullable
  @Override
  public String expand(@NotNull DataContext dataContext) {
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    return project == null ? null : project.getName();
  }
}
