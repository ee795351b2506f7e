/*
 * Colours ActionScript with the JavaScript highlighter's token table, lexing with the ActionScript
 * dialect options and always using the ActionScript keyword set for keywords.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.dialects.ECMAL4LanguageDialect;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * Highlighting of ActionScript, whose keywords include its modifiers and directives.
 */
public class ECMAL4Highlighter extends JSHighlighter {
  public ECMAL4Highlighter() {
    // Passing false keeps keywords coloured.
    super(ECMAL4LanguageDialect.DIALECT_OPTION_HOLDER, false);
  }

  @Override
  @NotNull
  public TokenSet getKeywords() {
    return JSKeywordSets.AS_KEYWORDS;
  }
}
