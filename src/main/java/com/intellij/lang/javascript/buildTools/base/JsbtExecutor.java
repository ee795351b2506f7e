/*
 * Runs a task set of a build file through the IDE run system. execute first asks the service which
 * existing run configuration of its type matches the task set. Only if none matches does it create
 * one, let the service fill it in, give it a unique name and register it. In either case the
 * configuration is selected before it is executed.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Runs tasks of a build file: with the run configuration of the project that runs just them, or with a new one.
 */
public class JsbtExecutor {
  private final Project myProject;
  private final JsbtService myService;
  private final JsbtTaskSet myTaskSet;

  public JsbtExecutor(@NotNull Project project, @NotNull JsbtService service, @NotNull JsbtTaskSet taskSet) {
    myProject = project;
    myService = service;
    myTaskSet = taskSet;
  }

  public void execute(@NotNull Executor executor) {
    RunManager runManager = RunManager.getInstance(myProject);
    RunnerAndConfigurationSettings settings = findExisting(runManager);
    if (settings == null) {
      settings = runManager.createConfiguration(myTaskSet.getName(), myService.getConfigurationFactory());
      myService.setupRunConfiguration(settings.getConfiguration(), myTaskSet);
      // The name is made unique before the configuration is added, so a second configuration whose
      // task set has the same name gets a distinct name instead of a clash.
      runManager.setUniqueNameIfNeeded(settings);
      runManager.addConfiguration(settings);
    }
    runManager.setSelectedConfiguration(settings);
    ProgramRunnerUtil.executeConfiguration(settings, executor);
  }

  private RunnerAndConfigurationSettings findExisting(@NotNull RunManager runManager) {
    for (RunConfiguration configuration : runManager.getConfigurationsList(myService.getConfigurationFactory().getType())) {
      if (myService.isConfigurationMatched(configuration, myTaskSet)) {
        RunnerAndConfigurationSettings settings = runManager.findSettings(configuration);
        // A matching configuration without settings is skipped and the search goes on. A null
        // result means no configuration matched.
        if (settings != null) {
          return settings;
        }
      }
    }
    return null;
  }
}
