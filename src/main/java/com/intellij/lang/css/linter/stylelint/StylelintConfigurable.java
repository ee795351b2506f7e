/*
 * Provides the settings page for the stylelint linter. It names the page with a fixed ID and a
 * display name taken from the bundle, binds it to StylelintConfiguration through the base class,
 * and builds a StylelintView that carries the project and the full-mode flag.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.lang.javascript.linter.JSLinterBaseView;
import com.intellij.lang.javascript.linter.JSLinterConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.psi.css.CssBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class StylelintConfigurable extends JSLinterConfigurable<StylelintState> {
  public static final String ID = "configurable.stylesheets.stylelint";

  public StylelintConfigurable(@NotNull Project project) {
    // Callers that pass only a project get the non-full-mode variant.
    this(project, false);
  }

  public StylelintConfigurable(@NotNull Project project, boolean fullModeDialog) {
    super(project, StylelintConfiguration.class, fullModeDialog);
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return CssBundle.message("css.stylelint.configurable.name");
  }

  @NotNull
  @Override
  protected JSLinterBaseView<StylelintState> createView() {
    return new StylelintView(getProject(), isFullModeDialog());
  }
}
