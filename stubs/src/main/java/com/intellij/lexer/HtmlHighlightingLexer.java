// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lexer of HTML highlighting, with the given file type for embedded styles. This stand-in has
 * no markup lexer: it gives no tokens.
 */
public class HtmlHighlightingLexer extends LexerBase {
  private CharSequence myBuffer = "";
  private int myEnd;

  public HtmlHighlightingLexer(@Nullable FileType styleFileType) {
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
  }

  @Override
  @NotNull
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myEnd;
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  @Nullable
  public IElementType getTokenType() {
    // No token in this stub; the IDE's lexer tokenizes HTML markup.
    return null;
  }

  @Override
  public int getTokenStart() {
    return myEnd;
  }

  @Override
  public int getTokenEnd() {
    return myEnd;
  }

  @Override
  public void advance() {
  }
}
