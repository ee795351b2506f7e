// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework;

import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TestConsoleProperties implements Disposable {
  private final Project myProject;
  private final Executor myExecutor;
  private final String myTestFrameworkName;

  protected TestConsoleProperties(@NotNull Project project, @NotNull Executor executor, @NotNull String testFrameworkName) {
    myProject = project;
    myExecutor = executor;
    myTestFrameworkName = testFrameworkName;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public Executor getExecutor() {
    return myExecutor;
  }

  @NotNull
  public String getTestFrameworkName() {
    return myTestFrameworkName;
  }

  public abstract RunProfile getConfiguration();

  @Nullable
  public Navigatable getErrorNavigatable(@NotNull Location<?> location, @NotNull String stacktrace) {
    return null;
  }

  @Override
  public void dispose() {
  }
}
