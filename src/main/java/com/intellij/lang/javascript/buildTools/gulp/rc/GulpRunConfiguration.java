/*
 * Holds one Gulp task run configuration. Its settings object is created on demand, read from and
 * written to an XML element, validated, and turned into a GulpRunProfileState when launched.
 * Validation and launching find the Gulp package the same way, from the settings' interpreter and
 * gulpfile. Static helpers read and replace the settings held by the project's template
 * configuration; they fall back to defaults, or do nothing, when the template is not of this
 * class.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.JSRunProfileWithCompileBeforeLaunchOption;
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.GulpUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpRunConfiguration extends LocatableConfigurationBase implements NodeDebugRunConfiguration, JSRunProfileWithCompileBeforeLaunchOption {
  private static final Logger LOG = Logger.getInstance(GulpRunConfiguration.class);

  /**
   * Null until it is read from XML, assigned, or first requested through getRunSettings; this
   * class replaces the whole object rather than changing it.
   */
  private GulpRunSettings myRunSettings;

  public GulpRunConfiguration(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  public void onNewConfigurationCreated() {
    GulpRunSettings runSettings = getRunSettings();
    // A new configuration picks a gulpfile only when no path is set (empty or blank), taking the
    // first one detected in the project's content roots; if none is found, the settings stay as
    // they are.
    if (StringUtil.isEmptyOrSpaces(runSettings.getGulpfilePath())) {
      VirtualFile gulpfile = GulpService.getInstance().detectFirstBuildfileInContentRoots(getProject(), false);
      if (gulpfile != null) {
        // Copies the current settings into a builder and changes only the gulpfile path.
        myRunSettings = GulpRunSettings.builder(runSettings).setGulpfilePath(gulpfile.getPath()).build();
      }
    }
  }

  @NotNull
  public GulpRunSettings getRunSettings() {
    if (myRunSettings == null) {
      myRunSettings = new GulpRunSettings.Builder().build();
    }
    return myRunSettings;
  }

  public void setRunSettings(@NotNull GulpRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    super.readExternal(element);

    // Every setting is rebuilt from the element, which replaces whatever was held before.
    GulpRunSettings.Builder builder = GulpUtil.readFromXml(element);
    myRunSettings = builder.build();
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);

    // Checks the field instead of calling getRunSettings, so a configuration whose settings were
    // never set, read or requested writes no Gulp settings.
    if (myRunSettings != null) {
      GulpUtil.writeToXml(element, getRunSettings());
    }
  }

  @Nullable
  private static GulpRunConfiguration getTemplateRunConfiguration(@NotNull Project project) {
    RunManager runManager = RunManager.getInstance(project);
    // Asks the run manager for the template built by this type's factory.
    RunnerAndConfigurationSettings templateSettings = runManager.getConfigurationTemplate(GulpConfigurationType.getFactory());
    RunConfiguration rc = templateSettings.getConfiguration();
    if (rc instanceof GulpRunConfiguration) {
      return (GulpRunConfiguration)rc;
    }
    else {
      // The template is of another class, so callers get null and then use defaults or skip the
      // update.
      LOG.warn("No Gulp.js template run configuration found: " + rc);
      return null;
    }
  }

  @NotNull
  public static GulpRunSettings getTemplateRunSettings(@NotNull Project project) {
    GulpRunConfiguration rc = getTemplateRunConfiguration(project);
    if (rc != null) {
      return rc.getRunSettings();
    }
    else {
      // Without a usable template, freshly built default settings are returned instead of null.
      return new GulpRunSettings.Builder().build();
    }
  }

  public static void setTemplateRunSettings(@NotNull Project project, @NotNull GulpRunSettings runSettings) {
    GulpRunConfiguration rc = getTemplateRunConfiguration(project);
    if (rc != null) {
      rc.setRunSettings(runSettings);
    }
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    checkRunSettings(getProject(), getRunSettings());
  }

  public static void checkRunSettings(@NotNull Project project, @NotNull GulpRunSettings settings) throws RuntimeConfigurationError {
    // Uses the same package lookup as getState, so the check matches what would be launched.
    GulpUtil.checkConfiguration(project, getGulpPackage(project, settings), settings);
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new GulpRunConfigurationEditor(getProject());
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // The package is resolved from the current settings at each launch, so a change of interpreter
    // or gulpfile takes effect on the next run.
    final NodePackage gulpPackage = getGulpPackage(getProject(), getRunSettings());
    return new GulpRunProfileState(environment, getRunSettings(), gulpPackage);
  }

  @NotNull
  private static NodePackage getGulpPackage(@NotNull Project project, @NotNull GulpRunSettings settings) {
    // The interpreter reference is resolved against the project first; the package is then looked
    // up with that interpreter and the gulpfile.
    final NodeJsInterpreter interpreter = settings.getInterpreterRef().resolve(project);
    return GulpUtil.getGulpPackage(project, interpreter, settings.getGulpfile());
  }
}
