// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Everything one launch needs: the project, executor, runner and run profile.
 */
public class ExecutionEnvironment extends UserDataHolderBase {
  private final Project myProject;
  private final Executor myExecutor;
  private final RunProfile myRunProfile;
  private final ProgramRunner<?> myRunner;
  private final RunnerAndConfigurationSettings mySettings;
  private RunContentDescriptor myContentToReuse;

  public ExecutionEnvironment(@NotNull Executor executor,
                              @Nullable ProgramRunner<?> runner,
                              @Nullable RunnerAndConfigurationSettings settings,
                              @NotNull Project project,
                              @Nullable RunProfile runProfile,
                              @Nullable RunContentDescriptor contentToReuse) {
    myExecutor = executor;
    myRunner = runner;
    mySettings = settings;
    myProject = project;
    // Unlike the host, which requires a run profile, a null one here falls back to the settings'
    // configuration and may stay null, even though getRunProfile is marked not null.
    myRunProfile = runProfile != null ? runProfile : settings == null ? null : settings.getConfiguration();
    myContentToReuse = contentToReuse;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public Executor getExecutor() {
    return myExecutor;
  }

  @Nullable
  public ProgramRunner<?> getRunner() {
    return myRunner;
  }

  @NotNull
  public RunProfile getRunProfile() {
    return myRunProfile;
  }

  @Nullable
  public RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
    return mySettings;
  }

  @Nullable
  public RunContentDescriptor getContentToReuse() {
    return myContentToReuse;
  }

  public void setContentToReuse(@Nullable RunContentDescriptor contentToReuse) {
    myContentToReuse = contentToReuse;
  }

  @Nullable
  public RunProfileState getState() throws ExecutionException {
    return myRunProfile == null ? null : myRunProfile.getState(myExecutor, this);
  }
}
