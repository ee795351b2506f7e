// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the reformatting that changes of the tree ask for. This stand-in formats nothing after
 * changes, so the actions just run.
 */
public class PostprocessReformattingAspect {
  private final Project myProject;

  protected PostprocessReformattingAspect(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static PostprocessReformattingAspect getInstance(@NotNull Project project) {
    // Unlike the IDE's one-per-project service, new each call.
    return new PostprocessReformattingAspect(project);
  }

  public void disablePostprocessFormattingInside(@NotNull Runnable runnable) {
    runnable.run();
  }

  public void postponeFormattingInside(@NotNull Runnable runnable) {
    runnable.run();
  }

  public void doPostponedFormatting() {
  }
}
