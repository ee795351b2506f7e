package com.intellij.lang.javascript.formatter;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

/**
 * The JavaScript code style settings of ActionScript, stored under their own name so they can
 * differ from the JavaScript ones.
 */
public class ECMA4CodeStyleSettings extends JSCodeStyleSettings {
  public ECMA4CodeStyleSettings(CodeStyleSettings container) {
    // This name is the tag the settings are stored under. Changing it loses the ActionScript
    // settings users have saved.
    super("ECMA4CodeStyleSettings", container);
  }

  @NotNull
  @Override
  protected Language getLanguage() {
    return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
  }
}
