// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

/**
 * The lexer of XHTML highlighting; like {@link HtmlHighlightingLexer}, it gives no tokens here.
 */
public class XHtmlHighlightingLexer extends HtmlHighlightingLexer {
  public XHtmlHighlightingLexer() {
    super(null);
  }
}
