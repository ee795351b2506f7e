// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * Turns a {@link FlexLexer} into a {@link Lexer}. A token is read from the flex lexer when it is
 * first asked for; the state reported is the one the flex lexer had before that token.
 */
public class FlexAdapter extends LexerBase {
  private final FlexLexer myFlex;

  private IElementType myTokenType;
  private CharSequence myText;
  private int myTokenStart;
  private int myTokenEnd;
  private int myBufferEnd;
  private int myState;
  private boolean myFailed;

  public FlexAdapter(@NotNull FlexLexer flex) {
    myFlex = flex;
  }

  public FlexLexer getFlex() {
    return myFlex;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myText = buffer;
    myTokenStart = myTokenEnd = startOffset;
    myBufferEnd = endOffset;
    myFlex.reset(myText, startOffset, endOffset, initialState);
    myTokenType = null;
    myFailed = false;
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

  @Override
  @NotNull
  public CharSequence getBufferSequence() {
    return myText;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }

  protected void locateToken() {
    if (myTokenType != null || myFailed) return;
    myTokenStart = myTokenEnd;
    myState = myFlex.yystate();
    try {
      myTokenType = myFlex.advance();
      if (myTokenType != null) myTokenStart = myFlex.getTokenStart();
      myTokenEnd = myTokenType == null ? myTokenStart : myFlex.getTokenEnd();
    }
    catch (IOException | Error e) {
      myFailed = true;
      myTokenType = com.intellij.psi.TokenType.BAD_CHARACTER;
      myTokenEnd = myBufferEnd;
    }
  }

  @Override
  public String toString() {
    return "FlexAdapter for " + myFlex.getClass().getName();
  }
}
