/*
 * Registers the Gulp.js run configuration type under a fixed id and display name, with its icon
 * loaded lazily. Template configurations it creates are GulpRunConfiguration instances named after
 * the type. The static accessors look up the registered instance so that other code can reach it
 * and its factory.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.SimpleConfigurationType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GulpConfigurationType extends SimpleConfigurationType implements DumbAware {
  private static final String ID = "js.build_tools.gulp";
  private static final String NAME = "Gulp.js";

  public GulpConfigurationType() {
    // The description is null, and the icon supplier runs only when the icon is first requested.
    super(ID, NAME, null, NotNullLazyValue.createValue(() -> JavaScriptLanguageIcons.BuildTools.Gulp16));
  }

  @NotNull
  @Override
  public String getTag() {
    return "gulp";
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.js.build_tools.gulp";
  }

  @NotNull
  @Override
  public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
    // The template is named with the same display name as the type itself.
    return new GulpRunConfiguration(project, this, NAME);
  }

  @NotNull
  public static GulpConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(GulpConfigurationType.class);
  }

  @NotNull
  public static ConfigurationFactory getFactory() {
    // Takes the first factory the type reports; GulpRunConfiguration passes this factory to the
    // run manager to fetch its template.
    return getInstance().getConfigurationFactories()[0];
  }
}
