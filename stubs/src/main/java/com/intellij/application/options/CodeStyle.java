// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One set of settings for every project and file.
 */
public final class CodeStyle {
  private static final CodeStyleSettings ourSettings = new CodeStyleSettings();

  private CodeStyle() {
  }

  @NotNull
  public static CodeStyleSettings getDefaultSettings() {
    return ourSettings;
  }

  /**
   * The project is ignored in this stub. In the IntelliJ Platform this returns the settings
   * currently used by that project.
   */
  @NotNull
  public static CodeStyleSettings getSettings(@Nullable Project project) {
    return ourSettings;
  }

  @NotNull
  public static CodeStyleSettings getSettings(@NotNull PsiFile file) {
    return getSettings(file.getProject());
  }

  @NotNull
  public static <T extends CustomCodeStyleSettings> T getCustomSettings(@NotNull PsiFile file, @NotNull Class<T> customSettingsClass) {
    return getSettings(file).getCustomSettings(customSettingsClass);
  }

  @NotNull
  public static CommonCodeStyleSettings getLanguageSettings(@NotNull PsiFile file, @NotNull Language language) {
    return getSettings(file).getCommonSettings(language);
  }

  @NotNull
  public static CommonCodeStyleSettings.IndentOptions getIndentOptions(@NotNull PsiFile file) {
    return getSettings(file).getIndentOptions(file.getFileType());
  }

  public static int getIndentSize(@NotNull PsiFile file) {
    return getIndentOptions(file).INDENT_SIZE;
  }
}
