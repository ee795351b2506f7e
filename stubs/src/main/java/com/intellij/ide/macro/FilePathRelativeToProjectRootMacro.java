// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilePathRelativeToProjectRootMacro extends Macro {
  @NotNull
  @Override
  public String getName() {
    return "FilePathRelativeToProjectRoot";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "File path relative to the module content root";
  }

  /**
   * Always null in this stub, unlike the IDE, which gives a relative file path.
   */
  @Nullable
  @Override
  public String expand(@NotNull DataContext dataContext) {
    // Needs the project model to find the content root.
    return null;
  }
}
