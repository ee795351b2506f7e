// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application.options.codeStyle.arrangement;

import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

/**
 * The page of the arrangement rules of a language.
 */
public class ArrangementSettingsPanel {
  private final CodeStyleSettings mySettings;
  private final Language myLanguage;

  public ArrangementSettingsPanel(@NotNull CodeStyleSettings settings, @NotNull Language language) {
    mySettings = settings;
    myLanguage = language;
  }
}
