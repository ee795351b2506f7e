package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.util.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Changes to the code style a project uses.
 */
public final class JSCodeStyleUtil {
  private JSCodeStyleUtil() {
  }

  /**
   * Lets {@code updater} change the code style settings in effect for the project, e.g. to install
   * a predefined style.
   */
  public static void updateProjectCodeStyle(@NotNull Project project, @NotNull Consumer<? super CodeStyleSettings> updater) {
    // The updater changes the settings object in effect for the project, in place.
    CodeStyleSettings settings = CodeStyle.getSettings(project);
    updater.consume(settings);
  }
}
