/*
 * Creates npm run configurations from a map of options, through the generic JS builder base, which
 * reaches settings through the getter and setter passed to it. Only "run script" configurations
 * are supported; the script name must come under the run-script key. The isSimilar check decides
 * which configurations count as the same.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.javascript.JSRunConfigurationBuilderBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmRunConfigurationBuilder extends JSRunConfigurationBuilderBase<NpmRunConfiguration, NpmRunSettings> {
  public static final String NAME = "npm";
  /**
   * Key in the options map under which the caller passes the script name.
   */
  public static final String RUN_SCRIPT = "run-script";

  public NpmRunConfigurationBuilder(@NotNull Project project) {
    super(project, NAME, NpmConfigurationType.getInstance(), NpmRunConfiguration::getRunSettings, NpmRunConfiguration::setRunSettings);
  }

  @NotNull
  @Override
  protected NpmRunSettings createRunSettings(@Nullable VirtualFile baseDir, @Nullable String configPath, @NotNull Map<String, Object> options) {
    // This check runs only when assertions are enabled; otherwise a null path reaches
    // setPackageJsonPath.
    assert configPath != null;
    // Yields null both when the key is missing and when its value is not a String, and either case
    // ends in the exception below.
    String scriptName = ObjectUtils.tryCast(options.get(RUN_SCRIPT), String.class);
    if (scriptName == null) {
      throw new IllegalArgumentException("Only run-script creation supported. Script name should be String.");
    }
    NpmRunSettings settings = NpmRunSettings.builder()
                                            .setCommand(NpmCommand.RUN_SCRIPT)
                                            .setScriptNames(Collections.singletonList(scriptName))
                                            .setPackageJsonPath(configPath)
                                            .build();
    return settings;
  }

  @Override
  protected boolean isSimilar(@NotNull NpmRunSettings settings1, @NotNull NpmRunSettings settings2) {
    // Compares the command, the script-name lists (order matters) and the package.json paths;
    // arguments, interpreter and other settings are ignored, so configurations differing only
    // there count as similar.
    return settings1.getCommand().equals(settings2.getCommand()) &&
           settings1.getScriptNames().equals(settings2.getScriptNames()) &&
           settings1.getPackageJsonSystemDependentPath().equals(settings2.getPackageJsonSystemDependentPath());
  }
}
