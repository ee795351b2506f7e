// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.command;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WriteCommandAction {
  @NotNull
  public static Builder writeCommandAction(@Nullable Project project, PsiFile @NotNull ... files) {
    // The IDE's class checks that these files are writable, but here they are ignored.
    return new Builder(project);
  }

  public static void runWriteCommandAction(@Nullable Project project, @NotNull Runnable runnable) {
    runWriteCommandAction(project, null, null, runnable);
  }

  public static void runWriteCommandAction(@Nullable Project project, @Nullable String commandName, @Nullable String groupId,
                                           @NotNull Runnable runnable, PsiFile @NotNull ... files) {
    CommandProcessor.getInstance().executeCommand(project, () -> WriteAction.run(runnable::run), commandName, groupId);
  }

  public static final class Builder {
    private final Project myProject;
    private String myCommandName;

    private Builder(@Nullable Project project) {
      myProject = project;
    }

    @NotNull
    public Builder withName(@Nullable String name) {
      myCommandName = name;
      return this;
    }

    public <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
      compute(() -> {
        action.run();
        return null;
      });
    }

    /**
     * Runs a bare write action rather than a command, as the IDE's class would, so the name set by
     * withName goes unused.
     */
    public <R, E extends Throwable> R compute(@NotNull ThrowableComputable<R, E> action) throws E {
      return WriteAction.compute(action);
    }
  }
}
