// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project's run configurations: an in-memory list here.
 */
public class RunManager {
  public static final Companion Companion = new Companion();

  private final Project myProject;
  private final List<RunnerAndConfigurationSettings> mySettings = new ArrayList<>();
  private final List<RunnerAndConfigurationSettings> myTemplates = new ArrayList<>();
  private RunnerAndConfigurationSettings mySelected;

  protected RunManager(@NotNull Project project) {
    myProject = project;
  }

  public static final class Companion {
    private Companion() {
    }

    @NotNull
    public RunManager getInstance(@NotNull Project project) {
      return RunManager.getInstance(project);
    }
  }

  @NotNull
  public static RunManager getInstance(@NotNull Project project) {
    // With no registered service this returns a new, empty manager on every call, so
    // configurations added to it are lost; the IDE always returns the project's single service.
    RunManager manager = project.getService(RunManager.class);
    return manager != null ? manager : new RunManager(project);
  }

  @NotNull
  public RunnerAndConfigurationSettings createConfiguration(@NotNull String name, @NotNull ConfigurationFactory factory) {
    // Each new configuration starts from a fresh template configuration, not from the stored
    // template that getConfigurationTemplate hands out, unlike the IDE, which builds it from that
    // template.
    RunConfiguration configuration = factory.createTemplateConfiguration(myProject);
    configuration.setName(name);
    return new Settings(configuration, factory);
  }

  @NotNull
  public RunnerAndConfigurationSettings createConfiguration(@NotNull String name, @NotNull Class<? extends ConfigurationType> typeClass) {
    return createConfiguration(name, ConfigurationTypeUtil.findConfigurationType(typeClass).getConfigurationFactories()[0]);
  }

  /**
   * Adding or selecting only updates the fields here, and no RunManagerListener events are
   * published, unlike the IDE.
   */
  public void addConfiguration(@NotNull RunnerAndConfigurationSettings settings) {
    if (!mySettings.contains(settings)) {
      mySettings.add(settings);
    }
  }

  @Nullable
  public RunnerAndConfigurationSettings findSettings(@NotNull RunConfiguration configuration) {
    for (RunnerAndConfigurationSettings settings : mySettings) {
      if (settings.getConfiguration() == configuration) {
        return settings;
      }
    }
    return null;
  }

  public boolean isTemplate(@NotNull RunConfiguration configuration) {
    for (RunnerAndConfigurationSettings template : myTemplates) {
      if (template.getConfiguration() == configuration) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public RunnerAndConfigurationSettings getConfigurationTemplate(@NotNull ConfigurationFactory factory) {
    for (RunnerAndConfigurationSettings template : myTemplates) {
      if (template.getFactory() == factory) {
        return template;
      }
    }
    RunConfiguration configuration = factory.createTemplateConfiguration(myProject);
    Settings template = new Settings(configuration, factory);
    myTemplates.add(template);
    return template;
  }

  public void setSelectedConfiguration(@Nullable RunnerAndConfigurationSettings settings) {
    mySelected = settings;
  }

  @NotNull
  public List<RunConfiguration> getAllConfigurationsList() {
    List<RunConfiguration> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : mySettings) {
      result.add(settings.getConfiguration());
    }
    return result;
  }

  @NotNull
  public List<RunConfiguration> getConfigurationsList(@NotNull ConfigurationType type) {
    List<RunConfiguration> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : mySettings) {
      if (settings.getType() == type) {
        result.add(settings.getConfiguration());
      }
    }
    return result;
  }

  /**
   * Gives the configuration a name no other configuration of this project has.
   */
  public void setUniqueNameIfNeeded(@NotNull RunnerAndConfigurationSettings settings) {
    String base = settings.getName().isEmpty() ? "Unnamed" : settings.getName();
    String name = base;
    int i = 1;
    while (isNameTaken(name, settings)) {
      name = base + " (" + i++ + ")";
    }
    settings.setName(name);
  }

  private boolean isNameTaken(@NotNull String name, @NotNull RunnerAndConfigurationSettings except) {
    for (RunnerAndConfigurationSettings settings : mySettings) {
      if (settings != except && settings.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  private static final class Settings implements RunnerAndConfigurationSettings {
    private final RunConfiguration myConfiguration;
    private final ConfigurationFactory myFactory;

    Settings(@NotNull RunConfiguration configuration, @NotNull ConfigurationFactory factory) {
      myConfiguration = configuration;
      myFactory = factory;
    }

    @NotNull
    @Override
    public ConfigurationType getType() {
      return myFactory.getType();
    }

    @NotNull
    @Override
    public ConfigurationFactory getFactory() {
      return myFactory;
    }

    @NotNull
    @Override
    public RunConfiguration getConfiguration() {
      return myConfiguration;
    }

    @Override
    public void setName(String name) {
      myConfiguration.setName(name);
    }

    @NotNull
    @Override
    public String getName() {
      return myConfiguration.getName();
    }
  }
}
