// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExecutionEnvironmentBuilder {
  private final Project myProject;
  private Executor myExecutor;
  private RunProfile myRunProfile;
  private ProgramRunner<?> myRunner;
  private RunnerAndConfigurationSettings mySettings;
  private RunContentDescriptor myContentToReuse;

  public ExecutionEnvironmentBuilder(@NotNull Project project, @NotNull Executor executor) {
    myProject = project;
    myExecutor = executor;
  }

  public ExecutionEnvironmentBuilder(@NotNull ExecutionEnvironment copySource) {
    myProject = copySource.getProject();
    myExecutor = copySource.getExecutor();
    myRunProfile = copySource.getRunProfile();
    myRunner = copySource.getRunner();
    mySettings = copySource.getRunnerAndConfigurationSettings();
    myContentToReuse = copySource.getContentToReuse();
  }

  /**
   * A builder for running the settings' configuration with the executor; null if it cannot be run.
   */
  @Nullable
  public static ExecutionEnvironmentBuilder createOrNull(@NotNull Executor executor, @NotNull RunnerAndConfigurationSettings settings) {
    // The host's createOrNull looks up a runner for the executor and configuration and returns
    // null if none fits; this stub never returns null and leaves the runner unset.
    ExecutionEnvironmentBuilder builder = new ExecutionEnvironmentBuilder(settings.getConfiguration().getProject(), executor);
    builder.mySettings = settings;
    builder.myRunProfile = settings.getConfiguration();
    return builder;
  }

  @NotNull
  public ExecutionEnvironmentBuilder executor(@NotNull Executor executor) {
    myExecutor = executor;
    return this;
  }

  @NotNull
  public ExecutionEnvironmentBuilder runProfile(@NotNull RunProfile runProfile) {
    myRunProfile = runProfile;
    return this;
  }

  @NotNull
  public ExecutionEnvironmentBuilder runner(@NotNull ProgramRunner<?> runner) {
    myRunner = runner;
    return this;
  }

  @NotNull
  public ExecutionEnvironmentBuilder runnerAndSettings(@NotNull ProgramRunner<?> runner, @NotNull RunnerAndConfigurationSettings settings) {
    myRunner = runner;
    mySettings = settings;
    myRunProfile = settings.getConfiguration();
    return this;
  }

  @NotNull
  public ExecutionEnvironmentBuilder contentToReuse(@Nullable RunContentDescriptor contentToReuse) {
    myContentToReuse = contentToReuse;
    return this;
  }

  @NotNull
  public ExecutionEnvironment build() {
    return new ExecutionEnvironment(myExecutor, myRunner, mySettings, myProject, myRunProfile, myContentToReuse);
  }
}
