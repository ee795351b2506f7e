package com.intellij.lang.javascript;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

/**
 * Splits the text of a script embedded in a page into the script itself (XML_JS_TEXT) and the
 * markup that old pages wrap around it: an HTML comment opened before the first statement and
 * closed after the last one, and CDATA section brackets.
 */
public class _JSInHtmlStripper implements FlexLexer {
  public static final int YYINITIAL = 0;

  private static final String COMMENT_START = "<!--";
  private static final String COMMENT_END = "-->";
  private static final String CDATA_START = "<![CDATA[";
  private static final String CDATA_END = "]]>";

  private CharSequence myBuffer = "";
  private int myBufferStart;
  private int myBufferEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private int myState;

  @Override
  public void yybegin(int state) {
    myState = state;
  }

  @Override
  public int yystate() {
    return myState;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @Override
  public void reset(CharSequence buffer, int start, int end, int initialState) {
    myBuffer = buffer;
    // The range start is kept so that the comment-opener test looks back to it rather than to
    // offset 0.
    myBufferStart = start;
    myBufferEnd = end;
    myTokenStart = start;
    myTokenEnd = start;
    myState = initialState;
  }

  @Override
  @Nullable
  public IElementType advance() {
    myTokenStart = myTokenEnd;
    int start = myTokenStart;
    if (start >= myBufferEnd) return null;

    // Markup is tested first so that it always comes out as a token of its own.
    int markup = markupLength(start);
    if (markup > 0) {
      myTokenEnd = start + markup;
      // Comment markers and CDATA brackets alike come out as XML_STYLE_COMMENT.
      return JSTokenTypes.XML_STYLE_COMMENT;
    }
    int end = start + 1;
    while (end < myBufferEnd && markupLength(end) == 0) end++;
    myTokenEnd = end;
    return JSTokenTypes.XML_JS_TEXT;
  }

  /**
   * The length of the wrapping markup at the offset, 0 when there is none: the comment opener only
   * before any script, its closer only after all of it, CDATA brackets anywhere.
   */
  private int markupLength(int offset) {
    // CDATA brackets count wherever they appear, and are tested before the comment markers.
    if (startsWith(offset, CDATA_START)) return CDATA_START.length();
    if (startsWith(offset, CDATA_END)) return CDATA_END.length();
    // "<!--" counts only when only whitespace lies between the range start and it: in "  <!--" it
    // does, in "x; <!--" it does not.
    if (startsWith(offset, COMMENT_START) && onlyWhitespace(myBufferStart, offset)) return COMMENT_START.length();
    // "-->" counts only when only whitespace follows it up to the range end, so "a --> b" stays
    // script.
    if (startsWith(offset, COMMENT_END) && onlyWhitespace(offset + COMMENT_END.length(), myBufferEnd)) return COMMENT_END.length();
    return 0;
  }

  private boolean onlyWhitespace(int from, int to) {
    for (int i = from; i < to; i++) {
      if (!Character.isWhitespace(myBuffer.charAt(i))) return false;
    }
    return true;
  }

  private boolean startsWith(int offset, String text) {
    if (offset + text.length() > myBufferEnd) return false;
    for (int i = 0; i < text.length(); i++) {
      if (myBuffer.charAt(offset + i) != text.charAt(i)) return false;
    }
    return true;
  }
}
