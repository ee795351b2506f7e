/*
 * Holds an npm run configuration whose whole state sits in one NpmRunSettings value, replaced as a
 * whole rather than edited in place. On creation it may fill in the package.json path. It also
 * writes the settings to and reads them from XML, hands validation to NpmRunConfigurationUtil and
 * launching to NpmRunProfileState, and builds a suggested name from the command, script names and
 * arguments. The interpreter and debug-address queries read the same settings.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.JSRunProfileWithCompileBeforeLaunchOption;
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmRunConfiguration extends LocatableConfigurationBase implements NodeDebugRunConfiguration, JSRunProfileWithCompileBeforeLaunchOption {
  /**
   * Starts from the builder defaults, so getRunSettings never returns null before settings are
   * read or set.
   */
  private NpmRunSettings myRunSettings = NpmRunSettings.builder().build();

  public NpmRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, @NotNull String name) {
    super(project, factory, name);
  }

  @NotNull
  public NpmRunSettings getRunSettings() {
    return myRunSettings;
  }

  public void setRunSettings(@NotNull NpmRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  @Override
  public void onNewConfigurationCreated() {
    NpmRunSettings runSettings = myRunSettings;
    // Leaves a path that was already set unchanged.
    if (runSettings.getPackageJsonSystemIndependentPath().isEmpty()) {
      List<VirtualFile> packageJsonFiles = NpmScriptsService.getInstance().detectAllBuildfilesInContentRoots(getProject(), false);
      // Fills the path only when the content roots contain exactly one package.json; with none or
      // several the path stays empty for the user to choose.
      if (packageJsonFiles.size() == 1) {
        VirtualFile packageJson = packageJsonFiles.get(0);
        // Copies the current settings with only the path changed, keeping every other field.
        myRunSettings = runSettings.toBuilder().setPackageJsonPath(packageJson.getPath()).build();
      }
    }
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    // The base class reads its own attributes first; the npm settings are then read from the same
    // element and replace the current ones.
    super.readExternal(element);
    setRunSettings(NpmRunSettings.readExternal(element));
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);
    myRunSettings.writeExternal(element);
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new NpmRunConfigurationEditor(getProject());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    NpmRunConfigurationUtil.check(getProject(), myRunSettings);
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    return new NpmRunProfileState(myRunSettings, environment);
  }

  @Nullable
  @Override
  public String suggestedName() {
    // For a run command with scripts "build" and "test" and arguments " --watch ", this gives
    // "build test --watch"; with no scripts it falls back to "run", and INSTALL with "lodash"
    // gives "install lodash". Arguments are trimmed, so blank ones add nothing.
    NpmRunSettings runSettings = myRunSettings;
    StringBuilder builder = new StringBuilder();
    String args = runSettings.getArguments().trim();
    if (runSettings.getCommand() == NpmCommand.RUN_SCRIPT) {
      StringUtil.join(runSettings.getScriptNames(), " ", builder);
      if (builder.length() == 0) {
        builder.append(runSettings.getCommand().getCliOption());
      }
    } else {
      builder.append(runSettings.getCommand().getCliOption());
    }
    if (!args.isEmpty()) {
      builder.append(" ").append(args);
    }
    return builder.toString();
  }

  @Nullable
  @Override
  public NodeJsInterpreter getInterpreter() {
    // Returns null when the stored interpreter reference cannot be resolved in this project.
    return myRunSettings.getInterpreterRef().resolve(getProject());
  }

  @Override
  public boolean hasConfiguredDebugAddress() {
    return NpmRunProfileState.hasNodeDebugOption(myRunSettings, getProject());
  }
}
