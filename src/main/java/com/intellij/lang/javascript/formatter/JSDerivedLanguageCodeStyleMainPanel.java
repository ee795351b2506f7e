package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.TabbedLanguageCodeStylePanel;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

/**
 * The code style page of JavaScript and the languages built on it: the tabs every such language
 * has (indents, spaces, wrapping, blank lines) plus the ones the language adds in
 * {@link #initTabs(CodeStyleSettings)}.
 */
public abstract class JSDerivedLanguageCodeStyleMainPanel extends TabbedLanguageCodeStylePanel {
  protected JSDerivedLanguageCodeStyleMainPanel(@NotNull Language language,
                                                CodeStyleSettings currentSettings,
                                                CodeStyleSettings settings) {
    super(language, currentSettings, settings);
  }

  /**
   * Adds the tabs shared by the JavaScript languages. Their previews are written in
   * {@code previewDialect}, so they can show the constructs of the richest dialect.
   */
  protected void initCommonJSTabs(@NotNull CodeStyleSettings settings, @NotNull Language dialect, @NotNull JSLanguageDialect previewDialect) {
    // Set before the tabs are added, so the tabs use this dialect for their previews.
    setPreviewLanguage(previewDialect);
    // Tabs appear in the order they are added.
    addIndentOptionsTab(settings);
    addSpacesTab(settings);
    addWrappingAndBracesTab(settings);
    addBlankLinesTab(settings);
  }
}
