/*
 * Defines a Grunt run configuration that keeps one GruntRunSettings object, created lazily with
 * defaults and replaced as a whole by the setter, by XML reading or when a new configuration gets
 * a Gruntfile path. Validation and launching both resolve the Node.js interpreter from the
 * settings and ask GruntUtil for the non-shared settings before checking them or building the run
 * state. Static helpers read and replace the settings of the project's template configuration for
 * the Grunt configuration type.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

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
import com.intellij.lang.javascript.buildTools.grunt.GruntService;
import com.intellij.lang.javascript.buildTools.grunt.GruntUtil;
import com.intellij.lang.javascript.buildTools.grunt.GruntfileManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Iterator;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntRunConfiguration extends LocatableConfigurationBase implements NodeDebugRunConfiguration, JSRunProfileWithCompileBeforeLaunchOption {

  private static final Logger LOG = Logger.getInstance(GruntRunConfiguration.class);

  /**
   * Stays null until getRunSettings, setRunSettings, readExternal or onNewConfigurationCreated
   * assigns it.
   */
  private GruntRunSettings myRunSettings;

  public GruntRunConfiguration(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  public void onNewConfigurationCreated() {
    GruntRunSettings runSettings = getRunSettings();
    // Only a blank or whitespace-only path is filled in, so a path the settings already carry is
    // kept.
    if (StringUtil.isEmptyOrSpaces(runSettings.getGruntfilePath())) {
      VirtualFile gruntfile;
      // The first Gruntfile that GruntfileManager already tracks wins; the content roots are
      // scanned only when it tracks none.
      Iterator<VirtualFile> configuredFileIterator = GruntfileManager.getInstance(getProject()).getBuildfiles().iterator();
      if (configuredFileIterator.hasNext()) {
        gruntfile = configuredFileIterator.next();
      } else {
        gruntfile = GruntService.getInstance().detectFirstBuildfileInContentRoots(getProject(), false);
      }
      // If neither source finds a file, the settings stay unchanged with their blank path.
      if (gruntfile != null) {
        // The builder starts from the current settings, so only the Gruntfile path differs in the
        // new object.
        myRunSettings = GruntRunSettings.builder(runSettings).setGruntfilePath(gruntfile.getPath()).build();
      }
    }
  }

  @NotNull
  public GruntRunSettings getRunSettings() {
    // Lazily creates default settings, so callers of this getter never see null.
    if (myRunSettings == null) {
      myRunSettings = new GruntRunSettings.Builder().build();
    }
    return myRunSettings;
  }

  public void setRunSettings(@NotNull GruntRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    super.readExternal(element);
    // The base class reads its own data first, then the whole settings object is rebuilt from the
    // same element.
    myRunSettings = GruntRunSettings.readFromXml(element);
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);
    // Reads the field rather than getRunSettings, so writing never creates default settings as a
    // side effect.
    GruntRunSettings runSettings = myRunSettings;
    if (runSettings != null) {       // todo remove settings from element when runSettings == null
      runSettings.writeToXml(element);
    }
  }

  @Nullable
  private static GruntRunConfiguration getTemplateRunConfiguration(@NotNull Project project) {
    RunManager runManager = RunManager.getInstance(project);
    // Looks up the template for the Grunt configuration type; any configuration of another class
    // leads to a warning and a null result.
    RunnerAndConfigurationSettings templateSettings = runManager.getConfigurationTemplate(GruntConfigurationType.getInstance());
    RunConfiguration rc = templateSettings.getConfiguration();
    if (rc instanceof GruntRunConfiguration) {
      return (GruntRunConfiguration)rc;
    }

    LOG.warn("No Grunt.js template run configuration found: " + rc);
    return null;
  }

  @NotNull
  public static GruntRunSettings getTemplateRunSettings(@NotNull Project project) {
    GruntRunConfiguration rc = getTemplateRunConfiguration(project);
    if (rc != null) {
      return rc.getRunSettings();
    } else {
      // Without a usable template, callers still get fresh default settings.
      return new GruntRunSettings.Builder().build();
    }
  }

  public static void setTemplateRunSettings(@NotNull Project project, @NotNull GruntRunSettings runSettings) {
    GruntRunConfiguration rc = getTemplateRunConfiguration(project);
    if (rc != null) {
      // When no template is found, the new settings are silently dropped.
      rc.setRunSettings(runSettings);
    }
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    checkRunSettings(getProject(), myRunSettings);
  }

  public static void checkRunSettings(@NotNull Project project, @NotNull GruntRunSettings settings) throws RuntimeConfigurationError {
    // The non-shared settings come from the interpreter and Gruntfile in these settings, and
    // GruntUtil checks them together with the settings, throwing RuntimeConfigurationError on
    // failure.
    GruntNonSharedSettings nonSharedSettings = getNonSharedSettings(project, settings);
    GruntUtil.checkConfiguration(project, nonSharedSettings, settings);
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // A new editor is built on each call, bound to this configuration's project.
    return new GruntRunConfigurationEditor(getProject());
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // The Grunt package is looked up again at launch, so it reflects the interpreter as resolved
    // at that moment.
    return new GruntRunProfileState(environment, getRunSettings(), getNonSharedSettings(getProject(), myRunSettings));
  }

  @NotNull
  private static GruntNonSharedSettings getNonSharedSettings(@NotNull Project project, @NotNull GruntRunSettings settings) {
    // The interpreter reference is resolved against the project on every call rather than cached.
    NodeJsInterpreter interpreter = settings.getInterpreterRef().resolve(project);
    return GruntUtil.getGruntPackage(project, interpreter, settings.getGruntfile());
  }
}
