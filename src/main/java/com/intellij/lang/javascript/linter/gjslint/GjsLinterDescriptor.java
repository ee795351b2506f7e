package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.linter.JSLinterDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the gjslint linter by supplying its display name and the configuration class through
 * the JSLinterDescriptor overrides.
 */
public class GjsLinterDescriptor extends JSLinterDescriptor {

  @Override
  @NotNull
  public String getDisplayName() {
    String message = JSBundle.message("settings.javascript.linters.gjslint.configurable.name");
    return message;
  }

  @Override
  @NotNull
  public Class<GjsLintConfiguration> getConfigurationClass() {
    // The concrete class type lets callers load gjslint settings as GjsLintConfiguration.
    Class<GjsLintConfiguration> gjsLintConfigurationClass = GjsLintConfiguration.class;
    return gjsLintConfigurationClass;
  }
}
