/*
 * Describes gjslint to the JavaScript linter framework by supplying its bundle-based display name
 * and its configuration class.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.linter.JSLinterDescriptor;

import org.jetbrains.annotations.NotNull;

public class GjsLinterDescriptor extends JSLinterDescriptor {

  @Override
  @NotNull
  public String getDisplayName() {
    // The text comes from a resource bundle key rather than a literal, so it can be localized.
    return JSBundle.message("settings.javascript.linters.gjslint.configurable.name");
  }

  @Override
  @NotNull
  public Class<GjsLintConfiguration> getConfigurationClass() {
    return GjsLintConfiguration.class;
  }
}
