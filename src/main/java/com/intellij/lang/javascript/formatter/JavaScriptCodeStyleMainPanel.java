/*
 * Builds the JavaScript code style settings page on the shared derived-language panel base. It
 * adds the common JS tabs, then punctuation, generated-code, ES6 imports and arrangement tabs, all
 * bound to the same CodeStyleSettings.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.codeStyle.arrangement.ArrangementSettingsPanel;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.formatter.punctuation.JSCodeStylePunctuationPanel;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class JavaScriptCodeStyleMainPanel extends JSDerivedLanguageCodeStyleMainPanel{
  protected JavaScriptCodeStyleMainPanel(final CodeStyleSettings currentSettings, final CodeStyleSettings settings) {
    super(JavascriptLanguage.INSTANCE, currentSettings, settings);
  }

  @Override
  protected void initTabs(CodeStyleSettings settings) {
    // These locals are captured by the anonymous panel subclasses below, so each reports the
    // JavaScript file type.
    final JavascriptLanguage dialect = JavascriptLanguage.INSTANCE;
    final JavaScriptFileType fileType = JavaScriptFileType.INSTANCE;
    // The shared JS tabs are set up for the JavaScript dialect with JSX_HARMONY passed as the
    // extra dialect.
    initCommonJSTabs(settings, dialect, JavaScriptSupportLoader.JSX_HARMONY);
    addTab(new JSCodeStylePunctuationPanel(dialect, settings, true) {
      @NotNull
      @Override
      protected FileType getFileType() {
        return fileType;
      }
    });
    addTab(new JSGeneratedCodeStylePanel(dialect, settings, false)  {
      @NotNull
      @Override
      protected FileType getFileType() {
        return fileType;
      }
    });
    // The imports panel is keyed to the base JSCodeStyleSettings class, not a dialect-specific
    // one.
    final ES6CodeStyleImportsPanel importsPanel = new ES6CodeStyleImportsPanel(JSCodeStyleSettings.class);
    addTab(ES6CodeStyleImportsPanel.getImportsCodeStylePanel(settings, fileType, importsPanel));
    addTab(new ArrangementSettingsPanel(settings, dialect));
  }
}
