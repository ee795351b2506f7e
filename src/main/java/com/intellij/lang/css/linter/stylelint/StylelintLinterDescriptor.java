/*
 * Describes stylelint to the shared JavaScript linter framework: its display name, the npm package
 * name and package.json section name (both "stylelint"), and its configuration class. A project
 * counts as having config files when files named in StylelintUtil.CONFIG_FILE_NAMES are found.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.lang.javascript.linter.JSLinterConfigFileUtil;
import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.css.CssBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StylelintLinterDescriptor extends JSLinterDescriptor {
  @Override
  public @NotNull String getDisplayName() {
    return CssBundle.message("css.stylelint.configurable.name");
  }

  @Override
  public @Nullable String packageName() {
    return "stylelint";
  }

  @Override
  public @Nullable String packageJsonSectionName() {
    return "stylelint";
  }

  @Override
  public boolean hasConfigFiles(@NotNull Project project) {
    // The answer depends only on the config file names listed in StylelintUtil.CONFIG_FILE_NAMES.
    return JSLinterConfigFileUtil
      .hasConfigFiles(project, StylelintUtil.CONFIG_FILE_NAMES);
  }

  @Override
  public @NotNull Class<? extends JSLinterConfiguration> getConfigurationClass() {
    return StylelintConfiguration.class;
  }
}
