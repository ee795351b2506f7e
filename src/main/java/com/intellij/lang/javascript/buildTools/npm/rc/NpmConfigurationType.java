/*
 * Registers the npm run configuration type with the platform, giving its id, display name, icon,
 * tag and help topic. It hands new configurations a template built as an NpmRunConfiguration named
 * "npm".
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.SimpleConfigurationType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

public final class NpmConfigurationType extends SimpleConfigurationType implements DumbAware {
  /**
   * Persisted identifier of the type; changing it would detach configurations that were saved
   * earlier.
   */
  private static final String ID = "js.build_tools.npm";
  private static final String NAME = "npm";

  public NpmConfigurationType() {
    // The icon is wrapped in a lazy value, so it is only loaded when first requested; the
    // description is passed as null.
    super(ID, NAME, null, NotNullLazyValue.createValue(() -> JavaScriptLanguageIcons.BuildTools.Npm.Npm_16));
  }

  @NotNull
  @Override
  public String getTag() {
    return "npm";
  }

  @Override
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.js.build_tools.npm";
  }

  @NotNull
  @Override
  public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
    return new NpmRunConfiguration(project, this, "npm");
  }

  @NotNull
  public static NpmConfigurationType getInstance() {
    // Looks up the instance the platform registered instead of creating a new one.
    return ConfigurationTypeUtil.findConfigurationType(NpmConfigurationType.class);
  }
}
