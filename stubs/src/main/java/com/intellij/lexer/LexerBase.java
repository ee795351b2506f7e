// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import org.jetbrains.annotations.NotNull;

/**
 * A lexer that restores a position by starting again from it.
 */
public abstract class LexerBase extends Lexer {
  @Override
  @NotNull
  public LexerPosition getCurrentPosition() {
    return new LexerPositionImpl(getTokenStart(), getState());
  }

  @Override
  public void restore(@NotNull LexerPosition position) {
    start(getBufferSequence(), position.getOffset(), getBufferEnd(), position.getState());
  }
}
