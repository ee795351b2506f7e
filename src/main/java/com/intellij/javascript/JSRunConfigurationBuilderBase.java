/*
 * Creates or reuses run configurations of one configuration type. The subclass turns the options
 * into settings, and existing configurations of the type are searched for one whose settings the
 * subclass judges similar. Only when none is found is a configuration created, filled with the
 * settings through the setter, given a unique name and registered with the RunManager. The getter
 * and setter functions are the only way this class reads or writes a configuration's state.
 */
package com.intellij.javascript;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A builder of run configurations that keep their state in a settings object: the subclass turns the options into
 * settings and tells which settings are equivalent, so that an equivalent configuration is not created twice.
 */
public abstract class JSRunConfigurationBuilderBase<RC extends RunConfiguration, S> extends JSRunConfigurationBuilder<RC> {
  private final ConfigurationType myConfigurationType;
  private final Function<? super RC, ? extends S> mySettingsGetter;
  private final BiConsumer<? super RC, ? super S> mySettingsSetter;

  protected JSRunConfigurationBuilderBase(@NotNull Project project,
                                          @NotNull String name,
                                          @NotNull ConfigurationType configurationType,
                                          @NotNull Function<? super RC, ? extends S> settingsGetter,
                                          @NotNull BiConsumer<? super RC, ? super S> settingsSetter) {
    super(project, name);
    myConfigurationType = configurationType;
    mySettingsGetter = settingsGetter;
    mySettingsSetter = settingsSetter;
  }

  @NotNull
  protected abstract S createRunSettings(@Nullable VirtualFile baseDir, @Nullable String configPath, @NotNull Map<String, Object> options);

  protected abstract boolean isSimilar(@NotNull S settings1, @NotNull S settings2);

  @NotNull
  @Override
  public RunnerAndConfigurationSettings createRunConfiguration(@Nullable String name,
                                                               @Nullable VirtualFile baseDir,
                                                               @Nullable String configPath,
                                                               @NotNull Map<String, Object> options) {
    // The settings are built first because they serve both as the search key and, when nothing
    // matches, as the content of the new configuration.
    S runSettings = createRunSettings(baseDir, configPath, options);
    RunManager runManager = RunManager.getInstance(myProject);
    RunnerAndConfigurationSettings existing = findSimilar(runManager, runSettings);
    if (existing != null) {
      return existing;
    }
    // The name falls back to the builder's name when none is given, and the type's first factory
    // creates the configuration.
    RunnerAndConfigurationSettings settings =
      runManager.createConfiguration(StringUtil.notNullize(name, getName()), myConfigurationType.getConfigurationFactories()[0]);
    @SuppressWarnings("unchecked")
    RC configuration = (RC)settings.getConfiguration();
    mySettingsSetter.accept(configuration, runSettings);
    // The name is made unique before the configuration is added, so a second configuration named
    // after the builder does not clash with the first.
    runManager.setUniqueNameIfNeeded(settings);
    runManager.addConfiguration(settings);
    return settings;
  }

  @Nullable
  private RunnerAndConfigurationSettings findSimilar(@NotNull RunManager runManager, @NotNull S runSettings) {
    for (RunConfiguration configuration : runManager.getConfigurationsList(myConfigurationType)) {
      @SuppressWarnings("unchecked")
      S settings = mySettingsGetter.apply((RC)configuration);
      // Configurations whose getter yields null are skipped, and a similar one that the RunManager
      // has no settings for is passed over rather than returned.
      if (settings != null && isSimilar(settings, runSettings)) {
        RunnerAndConfigurationSettings found = runManager.findSettings(configuration);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
