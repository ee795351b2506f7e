package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * The context of HTML abbreviations typed in JSX: HTML templates expand there into JSX tags.
 */
public class JSXHtmlContextType extends TemplateContextType {
  public JSXHtmlContextType() {
    super("JSX_HTML", "JSX HTML");
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    // Only the file is checked and the offset is ignored, so every position in a JSX file counts.
    return DialectDetector.isJSX(file);
  }
}
