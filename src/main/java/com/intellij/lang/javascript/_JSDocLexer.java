/*
 * A hand-written FlexLexer that tokenizes a JavaScript documentation comment one token per advance
 * call. Each call starts at the previous token's end and picks the token by the current state and
 * the character found there. It records the token's end through token(), which clips every end to
 * the buffer end. Comment delimiters, line breaks and whitespace are handled before the
 * state-specific rules, so they apply in every state. A brace counter keeps TYPE active until the
 * brace that opened the type is closed.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

/**
 * Tokenizer of one documentation comment, from "/**" to "*&#47;".
 * <p>
 * States: {@link #YYINITIAL} before "/**", {@link #LINE_START} at the start of a line where a
 * leading "*" may come, {@link #DATA} in free text, {@link #TAG_VALUE} after a tag name where a
 * type in braces and a value (such as a parameter name) may follow, {@link #TYPE} inside the
 * braces of a type.
 * <p>
 * In highlighting mode whitespace is reported as DOC_SPACE, otherwise as plain whitespace so that
 * the parser skips it.
 */
public class _JSDocLexer implements FlexLexer {
  public static final int YYINITIAL = 0;
  public static final int LINE_START = 1;
  public static final int DATA = 2;
  public static final int TAG_VALUE = 3;
  public static final int TYPE = 4;

  private final boolean myHighlightingMode;

  private CharSequence myBuffer = "";
  private int myBufferEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private int myState;
  private int myTypeBraces;

  public _JSDocLexer(boolean highlightingMode) {
    myHighlightingMode = highlightingMode;
  }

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
    myBufferEnd = end;
    myTokenStart = start;
    myTokenEnd = start;
    myState = initialState;
    // A run restarted inside a type assumes one brace is already open, so the next "}" returns to
    // TAG_VALUE.
    myTypeBraces = initialState == TYPE ? 1 : 0;
  }

  @Override
  @Nullable
  public IElementType advance() {
    myTokenStart = myTokenEnd;
    final int start = myTokenStart;
    if (start >= myBufferEnd) return null;

    final char c = myBuffer.charAt(start);
    if (myState == YYINITIAL) {
      myState = DATA;
      if (startsWith(start, "/**")) return token(start + 3, JSDocTokenTypes.DOC_COMMENT_START);
    }
    // Checked in every state, TYPE included, so an unclosed type brace cannot swallow the comment
    // end. The brace counter is not reset here.
    if (startsWith(start, "*/")) {
      myState = DATA;
      return token(start + 2, JSDocTokenTypes.DOC_COMMENT_END);
    }
    if (c == '\n' || c == '\r') {
      int end = start;
      while (end < myBufferEnd && Character.isWhitespace(myBuffer.charAt(end))) end++;
      // A line break plus the following indentation is one token. Inside a type the state stays
      // TYPE so a type can span lines; elsewhere the next line may begin with "*".
      if (myState != TYPE) myState = LINE_START;
      return token(end, space());
    }
    if (Character.isWhitespace(c)) {
      int end = start;
      while (end < myBufferEnd && Character.isWhitespace(myBuffer.charAt(end)) && !isLineBreak(myBuffer.charAt(end))) end++;
      return token(end, space());
    }
    if (myState == LINE_START) {
      myState = DATA;
      if (c == '*') {
        int end = start;
        while (end < myBufferEnd && myBuffer.charAt(end) == '*' && !startsWith(end, "*/")) end++;
        return token(end, JSDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK);
      }
    }

    switch (myState) {
      case TYPE:
        return lexType(start, c);
      case TAG_VALUE:
        // After a tag name, "{" opens a type, and anything other than "@" becomes one
        // whitespace-delimited value word, after which the state returns to DATA. "@" falls
        // through instead, so "@param @returns" yields a second tag name.
        if (c == '{') {
          myState = TYPE;
          myTypeBraces = 1;
          return token(start + 1, JSDocTokenTypes.DOC_LBRACE);
        }
        if (c != '@') {
          myState = DATA;
          return token(wordEnd(start), JSDocTokenTypes.DOC_TAG_VALUE_TOKEN);
        }
        // fall through to a following tag
      default:
        // A tag needs a letter after "@" and must start a word, so "a@b" stays data. "@param-x.y"
        // up to the next whitespace is one DOC_TAG_NAME, because "-" and "." are tag name parts.
        if (c == '@' && start + 1 < myBufferEnd && Character.isLetter(myBuffer.charAt(start + 1)) && isWordStart(start)) {
          int end = start + 1;
          while (end < myBufferEnd && isTagNamePart(myBuffer.charAt(end))) end++;
          myState = TAG_VALUE;
          return token(end, JSDocTokenTypes.DOC_TAG_NAME);
        }
        return token(dataEnd(start), JSDocTokenTypes.DOC_COMMENT_DATA);
    }
  }

  private IElementType lexType(int start, char c) {
    switch (c) {
      case '{':
        myTypeBraces++;
        return token(start + 1, JSDocTokenTypes.DOC_LBRACE);
      case '}':
        // In "{Object<{a}>}" the inner "{" raises the count to 2, the first "}" lowers it to 1 and
        // the last to 0, which returns to TAG_VALUE. The clamp keeps an extra "}" from driving the
        // count negative.
        if (--myTypeBraces <= 0) {
          myTypeBraces = 0;
          myState = TAG_VALUE;
        }
        return token(start + 1, JSDocTokenTypes.DOC_RBRACE);
      case '(':
        return token(start + 1, JSDocTokenTypes.DOC_LPAR);
      case ')':
        return token(start + 1, JSDocTokenTypes.DOC_RPAR);
      case '[':
        return token(start + 1, JSDocTokenTypes.DOC_LBRACKET);
      case ']':
        return token(start + 1, JSDocTokenTypes.DOC_RBRACKET);
      case '<':
        return token(start + 1, JSDocTokenTypes.DOC_LT);
      case '>':
        return token(start + 1, JSDocTokenTypes.DOC_GT);
      default:
        // Any other run of type text stops only at a bracket, whitespace or the comment end, so
        // "string|number" is one DOC_COMMENT_DATA token.
        int end = start + 1;
        while (end < myBufferEnd && "{}()[]<>".indexOf(myBuffer.charAt(end)) < 0 &&
               !Character.isWhitespace(myBuffer.charAt(end)) && !startsWith(end, "*/")) {
          end++;
        }
        return token(end, JSDocTokenTypes.DOC_COMMENT_DATA);
    }
  }

  private IElementType space() {
    return myHighlightingMode ? JSDocTokenTypes.DOC_SPACE : TokenType.WHITE_SPACE;
  }

  private IElementType token(int end, IElementType type) {
    myTokenEnd = Math.min(end, myBufferEnd);
    return type;
  }

  /**
   * Free text up to the end of its line, a following tag or the end of the comment, without
   * trailing whitespace.
   */
  private int dataEnd(int start) {
    int end = start + 1;
    int lastNonSpace = end;
    while (end < myBufferEnd) {
      char c = myBuffer.charAt(end);
      if (isLineBreak(c) || startsWith(end, "*/") || c == '@' && isWordStart(end) && end + 1 < myBufferEnd &&
                                                      Character.isLetter(myBuffer.charAt(end + 1))) {
        break;
      }
      end++;
      if (!Character.isWhitespace(c)) lastNonSpace = end;
    }
    // Trailing blanks before a line break are left to the whitespace branch: in "text  \n" the
    // token ends right after "text".
    return lastNonSpace;
  }

  private int wordEnd(int start) {
    int end = start + 1;
    while (end < myBufferEnd && !Character.isWhitespace(myBuffer.charAt(end)) && !startsWith(end, "*/")) end++;
    return end;
  }

  private boolean isWordStart(int offset) {
    return offset == 0 || Character.isWhitespace(myBuffer.charAt(offset - 1)) || myBuffer.charAt(offset - 1) == '*' ||
           myBuffer.charAt(offset - 1) == '{';
  }

  private static boolean isTagNamePart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ':' || c == '.';
  }

  private static boolean isLineBreak(char c) {
    return c == '\n' || c == '\r';
  }

  private boolean startsWith(int offset, String prefix) {
    if (offset + prefix.length() > myBufferEnd) return false;
    for (int i = 0; i < prefix.length(); i++) {
      if (myBuffer.charAt(offset + i) != prefix.charAt(i)) return false;
    }
    return true;
  }
}
