// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

import java.io.IOException;

/**
 * The interface of generated-style lexers that {@link FlexAdapter} wraps.
 */
public interface FlexLexer {
  void yybegin(int state);

  int yystate();

  int getTokenStart();

  int getTokenEnd();

  IElementType advance() throws IOException;

  void reset(CharSequence buf, int start, int end, int initialState);
}
