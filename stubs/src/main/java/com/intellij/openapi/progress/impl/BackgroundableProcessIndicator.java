// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BackgroundableProcessIndicator extends EmptyProgressIndicator implements Disposable {
  public BackgroundableProcessIndicator(@NotNull Task.Backgroundable task) {
    setText(task.getTitle());
  }

  public BackgroundableProcessIndicator(@Nullable Project project,
                                        @NotNull String progressTitle,
                                        @Nullable PerformInBackgroundOption option,
                                        @Nullable String cancelButtonText,
                                        @Nullable String backgroundStopTooltip,
                                        boolean cancellable) {
    // Only the title is kept; the other arguments are ignored and nothing appears in the status
    // bar, unlike the host.
    setText(progressTitle);
  }

  public void processFinish() {
    stop();
  }

  @Override
  public void dispose() {
    stop();
  }
}
