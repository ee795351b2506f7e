// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.plugins.watcher.config;

import com.intellij.openapi.project.Project;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.plugins.watcher.problems.FwOutputSettings;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of file watcher task: which files it applies to and its default options.
 */
public abstract class BackgroundTaskConsumer {
  public abstract boolean isAvailable(@NotNull PsiFile file);

  @NotNull
  public abstract TaskOptions getOptionsTemplate();

  public void additionalConfiguration(@NotNull Project project, @Nullable PsiFile file, @NotNull TaskOptions options) {
  }

  @Nullable
  public String getConsumeMessage() {
    return null;
  }

  @Nullable
  public String getTrackOnlyRootFilesLabel() {
    return null;
  }

  @NotNull
  public FwOutputSettings getOutputSettings() {
    return new FwOutputSettings(false, false, false);
  }
}
