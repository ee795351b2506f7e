// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * A lexer that merges runs of its original lexer's tokens into single tokens, as its merge
 * function decides.
 */
public abstract class MergingLexerAdapterBase extends DelegateLexer {
  private IElementType myTokenType;
  private int myState;
  private int myTokenStart;
  private int myTokenEnd;

  protected MergingLexerAdapterBase(@NotNull Lexer original) {
    super(original);
  }

  public abstract MergeFunction getMergeFunction();

  @NotNull
  public Lexer getOriginal() {
    return getDelegate();
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    super.start(buffer, startOffset, endOffset, initialState);
    myTokenType = null;
  }

  @Override
  public int getState() {
    locateToken();
    return myState;
  }

  @Override
  public IElementType getTokenType() {
    locateToken();
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    locateToken();
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    locateToken();
    return myTokenEnd;
  }

  @Override
  public void advance() {
    locateToken();
    myTokenType = null;
  }

  private void locateToken() {
    if (myTokenType != null) return;
    Lexer original = getDelegate();
    myTokenType = original.getTokenType();
    myTokenStart = original.getTokenStart();
    myState = original.getState();
    if (myTokenType == null) {
      myTokenEnd = myTokenStart;
      return;
    }
    original.advance();
    myTokenType = getMergeFunction().merge(myTokenType, original);
    myTokenEnd = original.getTokenType() == null ? original.getBufferEnd() : original.getTokenStart();
  }
}
