// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

/**
 * A place in a lexer's buffer: the start of a token with the lexer's state there.
 */
public interface LexerPosition {
  int getOffset();

  int getState();
}
