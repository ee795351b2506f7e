package com.intellij.lang.javascript.folding;

/**
 * The folding builder of JavaScript and its dialects, with the application's folding settings.
 */
public class JavaScriptFoldingBuilder extends JavaScriptFoldingBuilderBase {
  @Override
  protected JSCodeFoldingSettings getCodeFoldingSettings() {
    // The application-wide settings, so every project folds the same way.
    return JSCodeFoldingSettings.getInstance();
  }
}
