/*
 * Settings page of gjslint, bound to GjsLintConfiguration; its view receives the project and
 * whether the page is shown alone in a dialog.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.linter.JSLinterConfigurable;
import com.intellij.lang.javascript.linter.JSLinterView;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class GjsLintConfigurable extends JSLinterConfigurable<GjsLintState> {
  /**
   * Used for the page in the settings tree, so not in full-mode dialog.
   */
  public GjsLintConfigurable(@NotNull Project project) {
    this(project, false);
  }

  /**
   * Passing true shows the page alone in its own dialog, as the annotator's fixes do.
   */
  public GjsLintConfigurable(@NotNull Project project, boolean fullModeDialog) {
    super(project, GjsLintConfiguration.class, fullModeDialog);
  }

  @NotNull
  @Override
  public String getId() {
    return "settings.javascript.linters.gjslint";
  }

  @Nls
  @Override
  public String getDisplayName() {
    return JSBundle.message("settings.javascript.linters.gjslint.configurable.name");
  }

  @NotNull
  @Override
  protected JSLinterView<GjsLintState> createView() {
    return new GjsLintView(getProject(), isFullModeDialog());
  }
}
