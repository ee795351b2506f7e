/*
 * Provides ECMAL4 highlighting through the platform's lazy single-instance factory, which calls
 * createHighlighter on first request and reuses that ECMAL4Highlighter afterwards.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.highlighting.ECMAL4Highlighter;
import com.intellij.openapi.fileTypes.SingleLazyInstanceSyntaxHighlighterFactory;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

import org.jetbrains.annotations.NotNull;

public class ECMAL4SyntaxHighlighterFactory extends SingleLazyInstanceSyntaxHighlighterFactory {

  @NotNull
  protected SyntaxHighlighter createHighlighter() {
    return new ECMAL4Highlighter();

  }
}
