/*
 * Suppresses highlighting for any parser error element for which JSDocParsing.isInsideJSDoc
 * returns true, and lets every other error through.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.highlighting.HighlightErrorFilter;
import com.intellij.lang.javascript.parsing.JSDocParsing;
import com.intellij.psi.PsiErrorElement;

import org.jetbrains.annotations.NotNull;

public class JsErrorFilter extends HighlightErrorFilter {
  @Override
  public boolean shouldHighlightErrorElement(@NotNull PsiErrorElement element) {
    return !JSDocParsing.isInsideJSDoc(element);
  }
}
