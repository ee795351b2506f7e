/*
 * Connects the TypeScript code style tab to the settings dialog. The base class gets the live
 * settings, the cloned settings and the tab title, and createPanel builds the editing panel when
 * the base asks for it.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.application.options.CodeStyleAbstractConfigurable;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCodeStyleConfigurable extends CodeStyleAbstractConfigurable {
  public TypeScriptCodeStyleConfigurable(@NotNull final CodeStyleSettings settings, final CodeStyleSettings cloneSettings) {
    super(settings, cloneSettings, JSBundle.message("typescript.code.style.tab.name"));
  }

  protected CodeStyleAbstractPanel createPanel(final CodeStyleSettings settings) {
    // Passes the base class's current settings together with the settings given to this call.
    return new TypeScriptCodeStyleMainPanel(getCurrentSettings(), settings);
  }

  @Nullable
  public String getHelpTopic() {
    // Help topic id the dialog uses to open documentation for this page.
    return "reference.settingsdialog.codestyle.typescript";
  }
}
