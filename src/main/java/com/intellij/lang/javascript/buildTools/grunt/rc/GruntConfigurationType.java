/*
 * Registers the Grunt run configuration type under the id "js.build_tools.grunt" with a display
 * name, no description and an icon that is loaded lazily. New template configurations are
 * GruntRunConfiguration instances named after that display name.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.SimpleConfigurationType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

public final class GruntConfigurationType extends SimpleConfigurationType implements DumbAware {
  private static final String NAME = "Grunt.js";

  public GruntConfigurationType() {
    super("js.build_tools.grunt",
          NAME,
          null,
          NotNullLazyValue.createValue(() -> JavaScriptLanguageIcons.BuildTools.Grunt.Grunt));
  }

  @Override
  @NotNull
  public String getTag() {
    return "grunt";
  }

  @Override
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.js.build_tools.grunt";
  }

  @Override
  @NotNull
  public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
    return new GruntRunConfiguration(project, this, NAME);
  }

  /**
   * Looks up the instance registered with the platform rather than building a new one.
   */
  @NotNull
  public static GruntConfigurationType getInstance() {
    //noinspection ConstantConditions
    return ConfigurationTypeUtil.findConfigurationType(GruntConfigurationType.class);
  }
}
