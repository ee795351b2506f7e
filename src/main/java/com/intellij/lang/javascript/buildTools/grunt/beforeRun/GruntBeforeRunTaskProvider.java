/*
 * Adds Grunt as a kind of before-launch step that can be attached to a run configuration. It
 * creates tasks with default settings, lets the user edit them in GruntBeforeRunTaskDialog, and
 * describes each one in the step list. At launch the task's settings are checked with
 * GruntRunConfiguration.checkRunSettings. If they pass, a temporary Grunt run configuration is
 * built from them and run through JsbtUtil. Otherwise an error with a link to the configuration
 * editor is shown.
 */
package com.intellij.lang.javascript.buildTools.grunt.beforeRun;

import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.impl.EditConfigurationsDialog;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.HyperlinkListeningExecutionException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntConfigurationType;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfiguration;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.util.PathUtil;

import icons.JavaScriptLanguageIcons;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntBeforeRunTaskProvider extends BeforeRunTaskProvider<GruntBeforeRunTask> {

  /**
   * Shared with GruntBeforeRunTask, whose constructor passes this key to the base class; getId
   * returns the same key.
   */
  static final Key<GruntBeforeRunTask> PROVIDER_ID = Key.create("GruntBeforeRunTask");

  public Key<GruntBeforeRunTask> getId() {
    return PROVIDER_ID;
  }

  public String getName() {
    return JSBundle.message("grunt.before.run.task");
  }

  @Nullable
  public Icon getIcon() {
    return JavaScriptLanguageIcons.BuildTools.Grunt.Grunt;
  }

  @Nullable
  @Override
  public Icon getTaskIcon(@NotNull GruntBeforeRunTask task) {
    return JavaScriptLanguageIcons.BuildTools.Grunt.Grunt;
  }

  @Override
  public String getDescription(@NotNull GruntBeforeRunTask task) {
    String path = task.getSettings().getGruntfilePath();
    // With no Gruntfile set, only the generic step name is shown.
    if (path.isEmpty()) {
      return JSBundle.message("grunt.before.run.task");
    }
    String fileName = PathUtil.getFileName(path);
    String parentPath = PathUtil.getParentPath(path);
    String parentName = PathUtil.getFileName(parentPath);
    // Example: for /work/app/Gruntfile.js this gives app/Gruntfile.js with a Unix separator. When
    // the parent name is empty, only the file name is used.
    String folderAndFile = parentName.isEmpty() ? fileName : parentName + File.separator + fileName;
    List<String> tasks = task.getSettings().getTasks();
    // Tasks build and test become 'build', 'test'. The message gets the task count along with this
    // joined list and the folder and file.
    String presentableTasks = StringUtil.join(tasks, taskName -> "'" + taskName + "'", ", ");
    return JSBundle.message("grunt.before.run.task.descr", tasks.size(), presentableTasks, folderAndFile);
  }

  public boolean isConfigurable() {
    return true;
  }

  @Nullable
  @Override
  public GruntBeforeRunTask createTask(@NotNull RunConfiguration runConfiguration) {
    // Each new step starts with default settings; configureTask fills them in later.
    return new GruntBeforeRunTask();
  }

  @Override
  public boolean configureTask(@NotNull RunConfiguration runConfiguration, @NotNull GruntBeforeRunTask task) {
    GruntRunSettings oldSettings = task.getSettings();
    GruntBeforeRunTaskDialog dialog = new GruntBeforeRunTaskDialog(runConfiguration.getProject(), oldSettings);
    if (!dialog.showAndGet()) {
      return false;
    }
    GruntRunSettings newSettings = dialog.getSettings();
    // Returning false, both on Cancel and when the edited settings equal the old ones, reports
    // that the task was not changed.
    if (newSettings.equals(oldSettings)) {
      return false;
    }
    task.setSettings(newSettings);
    return true;
  }

  @Override
  public boolean canExecuteTask(@NotNull RunConfiguration configuration, @NotNull GruntBeforeRunTask task) {
    try {
      // Runs the same check as executeTask but only reports the result, with no error shown.
      GruntRunConfiguration.checkRunSettings(configuration.getProject(), task.getSettings());
      return true;
    }
    catch (RuntimeConfigurationError e) {
      return false;
    }
  }

  @Override
  public boolean executeTask(@NotNull DataContext context,
                             @NotNull RunConfiguration configuration,
                             @NotNull ExecutionEnvironment env,
                             @NotNull GruntBeforeRunTask task) {
    try {
      GruntRunConfiguration.checkRunSettings(configuration.getProject(), task.getSettings());
    }
    catch (RuntimeConfigurationError e) {
      // Clicking the link runs the listener below. It selects the launching run configuration and
      // opens the Edit Configurations dialog so the user can correct the settings.
      String message = e.getMessage() + "<br><a href=''>Edit run configuration</a>";
      HyperlinkListeningExecutionException exception = new HyperlinkListeningExecutionException(message, () -> {
        RunManager.getInstance(env.getProject()).setSelectedConfiguration(env.getRunnerAndConfigurationSettings());
        new EditConfigurationsDialog(env.getProject()).show();
      });
      ExecutionUtil.handleExecutionError(env.getProject(), ToolWindowId.RUN, "Grunt task before launch", exception);
      // Returning false marks the step as failed, so the launch does not go on.
      return false;
    }
    // Run a temporary Grunt configuration built from the task settings
    RunnerAndConfigurationSettings settings = RunManager.getInstance(env.getProject())
      .createConfiguration("", GruntConfigurationType.class);
    GruntRunConfigurationProducer.setupConfigurationFromSettings((GruntRunConfiguration)settings.getConfiguration(), task.getSettings());
    // The step's outcome is whatever JsbtUtil.executeBeforeRunTask reports for this run.
    return JsbtUtil.executeBeforeRunTask(env, settings);
  }
}
