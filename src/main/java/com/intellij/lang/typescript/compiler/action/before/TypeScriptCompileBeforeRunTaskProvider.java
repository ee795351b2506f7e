/*
 * Adds a before-run step that compiles TypeScript before a run configuration launches. createTask
 * offers the step only for non-default projects whose compiler settings enable the service.
 * configureTask edits the task through a dialog. executeTask checks the configured path, then runs
 * a compile action on the UI thread. It then blocks on a semaphore until the action calls
 * release() or 40 seconds pass. A shared Ref records whether any reported item has category
 * "error", and that decides the result when the task is set to fail on errors.
 */
package com.intellij.lang.typescript.compiler.action.before;

import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileAllAction;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigFileType;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompileBeforeRunTaskProvider extends BeforeRunTaskProvider<TypeScriptCompileBeforeRunTask> {

  /**
   * The task's constructor passes this same key to its super constructor, which ties stored tasks
   * to this provider.
   */
  public static final Key<TypeScriptCompileBeforeRunTask> ID = Key.create("TypeScript.Before.Run");

  @Override
  public Key<TypeScriptCompileBeforeRunTask> getId() {
    return ID;
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return JavaScriptLanguageIcons.Typescript.CompileTypeScript;
  }

  @Override
  public String getName() {
    return JSBundle.message("typescript.compiler.before.run");
  }

  @Override
  public boolean isConfigurable() {
    return true;
  }

  @Nullable
  @Override
  public TypeScriptCompileBeforeRunTask createTask(@NotNull RunConfiguration runConfiguration) {
    Project project = runConfiguration.getProject();
    if (project == null || project.isDefault()) return null;
    // Returning null means no task is offered while the service setting is off.
    if (!isServiceOrCompilerEnabled(project)) return null;

    return new TypeScriptCompileBeforeRunTask();
  }

  private static boolean isServiceOrCompilerEnabled(Project project) {
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    return settings.useService();
  }

  @Override
  public boolean configureTask(@NotNull RunConfiguration runConfiguration, @NotNull TypeScriptCompileBeforeRunTask task) {
    Project project = runConfiguration.getProject();
    TypeScriptCompileBeforeTaskDialog dialog = new TypeScriptCompileBeforeTaskDialog(project, task.isFailOnError(), task.getConfigPath());
    if (dialog.showAndGet()) {
      task.setFailOnError(dialog.isFailOnError());
      task.setConfigPath(dialog.getConfigPath());
      return true;
    }
    // On cancel the task keeps its old values, and false signals that nothing changed.
    return false;
  }

  @Override
  public boolean executeTask(@NotNull DataContext context,
                             @NotNull RunConfiguration configuration,
                             @NotNull ExecutionEnvironment env,
                             @NotNull TypeScriptCompileBeforeRunTask task) {
    Project project = configuration.getProject();
    // Returning true lets the launch go ahead when there is nothing to compile.
    if (project == null) return true;

    if (!isServiceOrCompilerEnabled(project)) return true;

    String path = task.getConfigPath();
    // A blank path means the default config lookup is used. A non-blank path must resolve to a
    // file of the TypeScript config type. Otherwise the error is shown in the Run tool window and
    // false stops the launch.
    boolean isEmptyPath = StringUtil.isEmptyOrSpaces(path);
    VirtualFile configFile = isEmptyPath ? null : LocalFileSystem.getInstance().findFileByPath(path);
    if (!isEmptyPath && (configFile == null || !(configFile.getFileType() instanceof TypeScriptConfigFileType))) {
      ExecutionUtil.handleExecutionError(env.getProject(), ToolWindowId.RUN, "Compile TypeScript",
                                         new ExecutionException("Cannot compile TypeScript. Config file is incorrect"));
      return false;
    }

    // Both objects are shared with the anonymous action below. The semaphore starts down, so
    // waitFor blocks until release() calls up().
    Ref<Boolean> hasErrors = Ref.create(false);
    Semaphore targetDone = new Semaphore();
    targetDone.down();

    // The wait below is what tracks completion, through release(), not the return of invokeAndWait
    // alone.
    ApplicationManager.getApplication().invokeAndWait(new Runnable() {
      @Override
      public void run() {
        new TypeScriptCompileAllAction() {
          @NotNull
          @Override
          protected Collection<VirtualFile> getConfigsForProcessing(Project project) {
            ApplicationManager.getApplication().assertReadAccessAllowed();
            // With a configured file, only that one file is processed. Otherwise the action's own
            // config lookup is used.
            return configFile != null ? ContainerUtil.createMaybeSingletonList(configFile) :
                   super.getConfigsForProcessing(project);
          }

          @Override
          protected boolean canUseOnlyConfigs(@NotNull Project project, TypeScriptCompilerSettings settings) {
            return configFile != null || super.canUseOnlyConfigs(project, settings);
          }

          @Override
          protected void release() {
            targetDone.up();
          }

          @Override
          protected void logErrors(@NotNull JSLanguageServiceToolWindowManager manager,
                                   @NotNull Collection<? extends JSAnnotationError> infos)
          {
            // The tool window gets an immutable copy of the items together with the current
            // hasErrors value.
            manager.logProjectErrors(ContainerUtil.immutableList(new ArrayList<>(infos)), hasErrors.get());
          }

          @Override
          protected void logErrors(Project project, Collection<? extends JSAnnotationError> infos) {
            // The scan stops at the first item whose category equals "error", ignoring case. The
            // flag only ever goes from false to true, and super.logErrors runs either way.
            if (!infos.isEmpty()) {
              for (JSAnnotationError info : infos) {
                if ("error".equalsIgnoreCase(info.getCategory())) {
                  hasErrors.set(true);
                  break;
                }
              }
            }
            super.logErrors(project, infos);
          }
        }.runCompile(project, context);
      }
    }, ModalityState.NON_MODAL);

    // wait for the compilation to finish, but no longer than 40 seconds
    targetDone.waitFor(TimeUnit.SECONDS.toMillis(40));

    // For example, with failOnError false the launch always continues. With failOnError true and
    // one "error" item seen, this returns false and the launch is stopped.
    return !task.isFailOnError() || !hasErrors.get();
  }
}
