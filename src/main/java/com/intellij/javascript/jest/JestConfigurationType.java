/*
 * Declares the Jest run configuration type: its ID, display name, lazily loaded icon, tag and help
 * topic, plus a factory for JestRunConfiguration templates. Only one instance of each
 * configuration may run at a time, and getInstance returns the instance the platform registered.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationSingletonPolicy;
import com.intellij.execution.configurations.SimpleConfigurationType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

public final class JestConfigurationType extends SimpleConfigurationType implements DumbAware {
  private static final String NAME = "Jest";

  public JestConfigurationType() {
    // The first string is the type ID stored with saved configurations, description is null, and
    // the icon is resolved lazily on first use.
    super("JavaScriptTestRunnerJest", NAME, null, NotNullLazyValue.createValue(() -> JavaScriptLanguageIcons.Jest.Jest));
  }

  @Override
  public @NotNull String getTag() {
    return "jest";
  }

  @Override
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.JavaScriptTestRunnerJest";
  }

  @Override
  public @NotNull RunConfiguration createTemplateConfiguration(final @NotNull Project project) {
    return new JestRunConfiguration(project, this, NAME);
  }

  @Override
  public @NotNull RunConfigurationSingletonPolicy getSingletonPolicy() {
    // Starting a configuration that is already running does not launch a second copy alongside it.
    return RunConfigurationSingletonPolicy.SINGLE_INSTANCE_ONLY;
  }

  public static @NotNull JestConfigurationType getInstance() {
    // Finds the instance registered with the platform instead of constructing a new one.
    return ConfigurationTypeUtil.findConfigurationType(JestConfigurationType.class);
  }
}
