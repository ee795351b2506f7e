// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.Content;
import javax.swing.Icon;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunnerLayoutUi {
  @NotNull
  Content addContent(@NotNull Content content);

  @NotNull
  Content createContent(@NotNull String contentId,
                        @NotNull JComponent component,
                        @NotNull String displayName,
                        @Nullable Icon icon,
                        @Nullable JComponent toFocus);

  abstract class Factory {
    public static Factory getInstance(@NotNull Project project) {
      return project.getService(Factory.class);
    }

    @NotNull
    public abstract RunnerLayoutUi create(@NotNull String runnerId,
                                          @NotNull String runnerTitle,
                                          @NotNull String sessionName,
                                          @NotNull Disposable parent);
  }
}
