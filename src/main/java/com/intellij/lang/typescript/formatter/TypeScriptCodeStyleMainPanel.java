/*
 * Builds the TypeScript code style page on top of the panel shared by the languages derived from
 * JavaScript, tied to the TypeScript dialect by the constructor. initTabs first adds the common
 * JavaScript tabs for TypeScript, then the TypeScript tabs for punctuation, generated code,
 * imports and arrangement. The punctuation and generated code panels are anonymous subclasses
 * whose only change is to report the TypeScript file type.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.application.options.codeStyle.arrangement.ArrangementSettingsPanel;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.formatter.ES6CodeStyleImportsPanel;
import com.intellij.lang.javascript.formatter.JSDerivedLanguageCodeStyleMainPanel;
import com.intellij.lang.javascript.formatter.JSGeneratedCodeStylePanel;
import com.intellij.lang.javascript.formatter.punctuation.JSCodeStylePunctuationPanel;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

/**
 * The code style page of TypeScript: the tabs of the JavaScript languages, with TypeScript
 * previews, and the TypeScript punctuation, generated code and imports settings.
 */
public class TypeScriptCodeStyleMainPanel extends JSDerivedLanguageCodeStyleMainPanel {
  protected TypeScriptCodeStyleMainPanel(CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    super(JavaScriptSupportLoader.TYPESCRIPT, currentSettings, settings);
  }

  @Override
  protected void initTabs(CodeStyleSettings settings) {
    // One local that both anonymous panels and the imports panel use, so they all report the same
    // TypeScript file type; the anonymous classes can capture it because it is final.
    final FileType fileType = TypeScriptFileType.INSTANCE;
    // The common tabs are set up before the TypeScript-only tabs that follow.
    initCommonJSTabs(settings, JavaScriptSupportLoader.TYPESCRIPT, JavaScriptSupportLoader.TYPESCRIPT);
    addTab(new JSCodeStylePunctuationPanel(JavaScriptSupportLoader.TYPESCRIPT, settings, true) {
      @NotNull
      @Override
      protected FileType getFileType() {
        return fileType;
      }
    });
    addTab(new JSGeneratedCodeStylePanel(JavaScriptSupportLoader.TYPESCRIPT, settings, true) {
      @NotNull
      @Override
      protected FileType getFileType() {
        return fileType;
      }
    });
    addTab(ES6CodeStyleImportsPanel.getImportsCodeStylePanel(settings, fileType, new TypeScriptCodeStyleImportsPanel()));
    addTab(new ArrangementSettingsPanel(settings, JavaScriptSupportLoader.TYPESCRIPT));
  }
}
