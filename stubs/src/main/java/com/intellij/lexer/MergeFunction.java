// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

/**
 * Decides which tokens that follow a token merge with it: it may advance the original lexer over
 * them, and returns the type of the merged token.
 */
public interface MergeFunction {
  IElementType merge(IElementType type, Lexer originalLexer);
}
