/*
 * Registers gulp as a kind of before-launch step. It creates tasks with default settings,
 * describes them by task names and gulpfile, lets the user edit them in GulpBeforeRunTaskDialog,
 * and runs them. canExecuteTask and executeTask both validate with
 * GulpRunConfiguration.checkRunSettings. executeTask then builds an unnamed gulp run configuration
 * from the task's settings and returns the result of JsbtUtil.executeBeforeRunTask.
 */
package com.intellij.lang.javascript.buildTools.gulp.beforeRun;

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
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpConfigurationType;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfiguration;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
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

public class GulpBeforeRunTaskProvider extends BeforeRunTaskProvider<GulpBeforeRunTask> {

  /**
   * GulpBeforeRunTask passes this same key to its superclass, which links each task to this
   * provider.
   */
  static final Key<GulpBeforeRunTask> PROVIDER_ID = Key.create("GulpBeforeRunTask");

  @Override
  public Key<GulpBeforeRunTask> getId() {
    return PROVIDER_ID;
  }

  @Override
  public String getName() {
    return JSBundle.message("gulp.before.run.task");
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return JavaScriptLanguageIcons.BuildTools.Gulp16;
  }

  @Nullable
  @Override
  public Icon getTaskIcon(@NotNull GulpBeforeRunTask task) {
    return JavaScriptLanguageIcons.BuildTools.Gulp16;
  }

  @Override
  public String getDescription(@NotNull GulpBeforeRunTask task) {
    final String path = task.getSettings().getGulpfilePath();
    // With no gulpfile chosen, only the generic step name is shown.
    if(path.isEmpty())return JSBundle.message("gulp.before.run.task");
    final String file = PathUtil.getFileName(path);
    final String parentPath = PathUtil.getParentPath(path);
    final String parentDir = PathUtil.getFileName(parentPath);
    // For example, /home/p/app/gulpfile.js gives file "gulpfile.js" and parentDir "app", so the
    // label is "app" + separator + "gulpfile.js". When the parent directory name is empty, only
    // the file name is used.
    final String fileOrDirAndFile = parentDir.isEmpty() ? file : (parentDir + File.separator + file);

    final List<String> tasks = task.getSettings().getTasks();
    // Quotes each task name and joins them with commas, so build and test become 'build', 'test'.
    // The message then receives the task count, this text and the file label.
    final String presentableTasks = StringUtil.join(tasks, (name)->"'" + name + "'", ", ");
    return JSBundle.message("gulp.before.run.task.descr", tasks.size(), presentableTasks, fileOrDirAndFile);
  }

  @Override
  public boolean isConfigurable() {
    return true;
  }

  @Nullable
  @Override
  public GulpBeforeRunTask createTask(@NotNull RunConfiguration runConfiguration) {
    // The run configuration is ignored, and every new task starts with default settings.
    return new GulpBeforeRunTask();
  }

  @Override
  public boolean configureTask(@NotNull RunConfiguration runConfiguration, @NotNull GulpBeforeRunTask task) {
    final GulpRunSettings oldSettings = task.getSettings();
    final GulpBeforeRunTaskDialog dialog = new GulpBeforeRunTaskDialog(runConfiguration.getProject(), oldSettings);

    // Cancel leaves the task untouched and reports that nothing changed.
    if (!dialog.showAndGet()) {
      return false;
    }

    final GulpRunSettings newSettings = dialog.getSettings();
    // Relies on GulpRunSettings.equals. OK with identical settings counts as no change, so the
    // task is not marked modified.
    if (newSettings.equals(oldSettings)) {
      return false;
    }

    task.setSettings(newSettings);
    return true;
  }

  @Override
  public boolean canExecuteTask(@NotNull RunConfiguration configuration, @NotNull GulpBeforeRunTask task) {
    try {
      // Any validation error makes the step not executable.
      GulpRunConfiguration.checkRunSettings(configuration.getProject(), task.getSettings());
    }
    catch (RuntimeConfigurationError ex) {
      return false;
    }

    return true;
  }

  @Override
  public boolean executeTask(@NotNull DataContext context,
                             @NotNull RunConfiguration configuration,
                             @NotNull ExecutionEnvironment env,
                             @NotNull GulpBeforeRunTask task) {
    try {
      GulpRunConfiguration.checkRunSettings(configuration.getProject(), task.getSettings());
    }
    catch (RuntimeConfigurationError e) {
      // The link's handler selects the configuration being launched and opens the Edit
      // Configurations dialog, so the user can fix the gulp settings there.
      String message = e.getMessage() + "<br>" + "<a href=''>Edit run configuration</a>";
      HyperlinkListeningExecutionException executionError = new HyperlinkListeningExecutionException(message, () -> {
        RunManager.getInstance(env.getProject())
                  .setSelectedConfiguration(env.getRunnerAndConfigurationSettings());
        new EditConfigurationsDialog(env.getProject()).show();
      });
      // The error is reported in the Run tool window, and returning false makes the launch fail at
      // this step.
      ExecutionUtil.handleExecutionError(env.getProject(), ToolWindowId.RUN, "Gulp task before launch", executionError);
      return false;
    }

    // A fresh configuration with an empty name is created on each run, so later edits to the
    // task's settings are always picked up.
    final RunnerAndConfigurationSettings rSettings = RunManager.getInstance(env.getProject()).createConfiguration("",
                                                                                                                 GulpConfigurationType.class);
    final GulpRunConfiguration rc = (GulpRunConfiguration)rSettings.getConfiguration();
    // Copies the task's gulpfile, tasks and other settings into the new configuration before it is
    // executed.
    GulpRunConfigurationProducer.setupConfigurationFromSettings(rc, task.getSettings());

    // The boolean returned here decides whether the main run configuration goes on to launch.
    return JsbtUtil.executeBeforeRunTask(env, rSettings);
  }
}
