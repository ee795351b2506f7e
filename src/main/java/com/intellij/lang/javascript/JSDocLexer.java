package com.intellij.lang.javascript;

import com.intellij.lexer.FlexAdapter;

/**
 * Lexer of a documentation comment's text; see _JSDocLexer for the tokens. The highlighting mode
 * reports whitespace as DOC_SPACE tokens, the parsing mode as plain whitespace.
 */
public class JSDocLexer extends FlexAdapter {
  public JSDocLexer(boolean highlightingMode) {
    // FlexAdapter turns the flex scanner into a platform lexer; the whitespace mode is fixed per
    // instance.
    super(new _JSDocLexer(highlightingMode));
  }
}
