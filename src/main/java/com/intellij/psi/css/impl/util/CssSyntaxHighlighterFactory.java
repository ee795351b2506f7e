/*
 * Hands the editor its CSS syntax highlighter through the platform factory, which asks for it on
 * first request.
 */
package com.intellij.psi.css.impl.util;

import com.intellij.openapi.fileTypes.SingleLazyInstanceSyntaxHighlighterFactory;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the CSS highlighter to the editor.
 */
public class CssSyntaxHighlighterFactory extends SingleLazyInstanceSyntaxHighlighterFactory {
  @NotNull
  @Override
  protected SyntaxHighlighter createHighlighter() {
    // Each call builds a new highlighter.
    return new CssHighlighter();
  }
}
