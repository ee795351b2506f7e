/*
 * Offers the Templates settings page for a project only when at least one configurable is
 * registered under JSTemplateLangConfigurable.EP_NAME, so the page is offered only when it would
 * have content. createConfigurable then builds that page for the same project.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public class JSTemplateLangConfigurableProvider extends ConfigurableProvider {
  private final Project myProject;

  public JSTemplateLangConfigurableProvider(final Project project) {
    myProject = project;
  }

  @Override
  @Nullable
  public Configurable createConfigurable() {
    return new JSTemplateLangConfigurable(myProject);
  }

  @Override
  public boolean canCreateConfigurable() {
    ConfigurableEP<Configurable>[] extensions = JSTemplateLangConfigurable.EP_NAME.getExtensions(myProject);
    return extensions.length > 0;
  }
}
