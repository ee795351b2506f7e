// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A piece of work run with a progress indicator; see {@link ProgressManager#run(Task)}.
 */
public abstract class Task {
  protected final Project myProject;
  protected String myTitle;

  /**
   * canBeCancelled is ignored here; the IDE's Task keeps it for isCancellable.
   */
  public Task(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
    myProject = project;
    myTitle = title;
  }

  public abstract void run(@NotNull ProgressIndicator indicator);

  public void onSuccess() {
  }

  /**
   * Runs the task through the progress manager.
   */
  public final void queue() {
    ProgressManager.getInstance().run(this);
  }

  @Nullable
  public final Project getProject() {
    return myProject;
  }

  @NotNull
  public final String getTitle() {
    return myTitle;
  }

  public abstract static class Backgroundable extends Task {
    public Backgroundable(@Nullable Project project, @NotNull String title) {
      this(project, title, true);
    }

    public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    /**
     * The background option is dropped here.
     */
    public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled,
                          @Nullable PerformInBackgroundOption backgroundOption) {
      super(project, title, canBeCancelled);
    }
  }

  /**
   * A modal task that computes a result; {@link #getResult()} gives it or rethrows what the computation threw.
   */
  public abstract static class WithResult<T, E extends Exception> extends Task {
    private T myResult;
    private Exception myError;

    public WithResult(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    @Override
    public final void run(@NotNull ProgressIndicator indicator) {
      try {
        myResult = compute(indicator);
      }
      catch (Exception e) {
        myError = e;
      }
    }

    protected abstract T compute(@NotNull ProgressIndicator indicator) throws E;

    @SuppressWarnings("unchecked")
    public T getResult() throws E {
      if (myError instanceof RuntimeException) throw (RuntimeException)myError;
      if (myError != null) throw (E)myError;
      return myResult;
    }
  }
}
