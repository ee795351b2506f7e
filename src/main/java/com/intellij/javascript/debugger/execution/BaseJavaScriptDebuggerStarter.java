/*
 * Starts a JavaScript debug session for a page URL on behalf of a run configuration. start queues
 * its work on the application's event queue. It returns early if a JavaScript debug process
 * already targets the same URL. Otherwise it reuses a stored configuration for that URL, or builds
 * one through create with URL mappings from the subclass's createMappings. It then runs the
 * configuration with the debug executor.
 */
package com.intellij.javascript.debugger.execution;

import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.ide.browsers.JavaScriptDebuggerStarter;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.javascript.debugger.JavaScriptDebugProcess;
import com.intellij.javascript.debugger.JavaScriptDebuggerStarterImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebuggerManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseJavaScriptDebuggerStarter<RC extends RunConfiguration, U> implements JavaScriptDebuggerStarter<RC, U> {
  /**
   * Creates a JavaScript debug configuration with the specified URL.
   * If a browser is given, its id is used as the engine id.
   */
  private static RunnerAndConfigurationSettings create(@NotNull String url, @NotNull Project project, @NotNull RunProfile namePrefix, @Nullable WebBrowser browser, @Nullable List<RemoteUrlMappingBean> mappings) {
    // The name is the run profile's name plus a suffix, so a profile named "app" yields "app
    // JavaScript".
    final RunnerAndConfigurationSettings runSettings = RunManager.getInstance(project).createConfiguration(namePrefix.getName() + " JavaScript", JavascriptDebugConfigurationType.getTypeInstance());
    final JavaScriptDebugConfiguration configuration =
      (JavaScriptDebugConfiguration)runSettings.getConfiguration();
    configuration.setUri(url);
    if (browser != null) {
      // With no browser, the configuration keeps whatever engine id it was created with.
      configuration.setEngineId(browser.getId().toString());
    }
    // Null or empty mappings leave the new configuration's mappings as they were.
    if (mappings != null && !mappings.isEmpty()) {
      configuration.setMappings(mappings);
    }
    return runSettings;
  }

  @Override
  public final void start(@NotNull final String url, @NotNull final RC runConfiguration, @NotNull final U userData, @Nullable final WebBrowser browser) {
    // The task is dropped if the project's disposed condition holds by the time it would run.
    ApplicationManager.getApplication().invokeLater(() -> {
      Project project = runConfiguration.getProject();
      for (XDebugProcess process : XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess.class)) {
        final RunProfile profile = process.getSession().getRunProfile();
        // The URL match is exact string equality, so a URL differing only in a trailing slash or
        // query starts a second session.
        if (profile instanceof JavaScriptDebugConfiguration && url.equals(((JavaScriptDebugConfiguration)profile).getUri())) {
          // debugging current page is already running
          return;
        }
      }

      RunnerAndConfigurationSettings runSettings = JavaScriptDebugSessionsUtil.findExistingConfiguration(url, project);
      if (runSettings == null) {
        runSettings = create(url, project, runConfiguration, browser, createMappings(url, runConfiguration, userData, project));
        // Only this subclass stores a newly built configuration in the run manager; other
        // subclasses execute it without adding it.
        if (this instanceof JavaScriptDebuggerStarterImpl) {
          RunManager.getInstance(project).addConfiguration(runSettings);
        }
      }

      ProgramRunnerUtil.executeConfiguration(runSettings, DefaultDebugExecutor.getDebugExecutorInstance());
    }, runConfiguration.getProject().getDisposed());
  }

  /**
   * A null or empty result means no mappings are set on a newly created configuration.
   */
  @Nullable
  protected abstract List<RemoteUrlMappingBean> createMappings(@NotNull String url, @NotNull RC runConfiguration, @NotNull U userData, @NotNull Project project);
}
