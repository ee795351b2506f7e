// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.psi.tree.TokenSet;

/**
 * A quote handler of a language whose string literals are joined with an operator.
 */
public interface JavaLikeQuoteHandler extends QuoteHandler {
  TokenSet getConcatenatableStringTokenTypes();

  String getStringConcatenationOperatorRepresentation();
}
