// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

/**
 * A token start offset with the lexer state at it.
 */
public class LexerPositionImpl implements LexerPosition {
  private final int myOffset;
  private final int myState;

  public LexerPositionImpl(int offset, int state) {
    myOffset = offset;
    myState = state;
  }

  @Override
  public int getOffset() {
    return myOffset;
  }

  @Override
  public int getState() {
    return myState;
  }
}
