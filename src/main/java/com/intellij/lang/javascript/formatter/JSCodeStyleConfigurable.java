/*
 * The JavaScript code style page, titled with the language's display name. It edits a cloned copy
 * of the settings through the main JavaScript code style panel and names its help topic.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyleAbstractConfigurable;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The JavaScript page of the code style settings.
 */
public class JSCodeStyleConfigurable extends CodeStyleAbstractConfigurable {
  public JSCodeStyleConfigurable(@NotNull CodeStyleSettings settings, CodeStyleSettings cloneSettings) {
    super(settings, cloneSettings, JavascriptLanguage.INSTANCE.getDisplayName());
  }

  @Override
  protected CodeStyleAbstractPanel createPanel(CodeStyleSettings settings) {
    // The panel gets the settings currently in effect together with the copy it edits.
    return new JavaScriptCodeStyleMainPanel(getCurrentSettings(), settings);
  }

  @Nullable
  public String getHelpTopic() {
    return "reference.settingsdialog.codestyle.javascript";
  }
}
