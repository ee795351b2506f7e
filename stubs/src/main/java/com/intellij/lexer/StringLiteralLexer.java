// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits the text of a string literal into runs of plain characters (of the literal's own token
 * type) and escape sequences (valid or invalid escape tokens).
 */
public class StringLiteralLexer extends LexerBase {
  /** The quote character to use when the literal's quotes are not known or not to be treated specially. */
  public static final char NO_QUOTE_CHAR = (char)-1;

  protected CharSequence myBuffer;
  protected int myStart;
  protected int myEnd;
  protected int myBufferEnd;
  protected int myState;
  protected final char myQuoteChar;
  protected final IElementType myOriginalLiteralToken;
  private final boolean myCanEscapeEolOrFramingSpaces;
  private final String myAdditionalValidEscapes;
  private final boolean myAllowOctal;
  private final boolean myAllowHex;

  public StringLiteralLexer(char quoteChar, @NotNull IElementType originalLiteralToken) {
    this(quoteChar, originalLiteralToken, false, null);
  }

  public StringLiteralLexer(char quoteChar,
                            @NotNull IElementType originalLiteralToken,
                            boolean canEscapeEolOrFramingSpaces,
                            @Nullable String additionalValidEscapes) {
    this(quoteChar, originalLiteralToken, canEscapeEolOrFramingSpaces, additionalValidEscapes, true, false);
  }

  public StringLiteralLexer(char quoteChar,
                            @NotNull IElementType originalLiteralToken,
                            boolean canEscapeEolOrFramingSpaces,
                            @Nullable String additionalValidEscapes,
                            boolean allowOctal,
                            boolean allowHex) {
    myQuoteChar = quoteChar;
    myOriginalLiteralToken = originalLiteralToken;
    myCanEscapeEolOrFramingSpaces = canEscapeEolOrFramingSpaces;
    myAdditionalValidEscapes = additionalValidEscapes;
    myAllowOctal = allowOctal;
    myAllowHex = allowHex;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myStart = startOffset;
    myBufferEnd = endOffset;
    myState = initialState;
    myEnd = locateToken(myStart);
  }

  @Override
  public int getState() {
    return myState;
  }

  @Override
  @Nullable
  public IElementType getTokenType() {
    if (myStart >= myBufferEnd) return null;
    if (myBuffer.charAt(myStart) != '\\') return myOriginalLiteralToken;
    if (myStart + 1 >= myEnd) return StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN;
    char c = myBuffer.charAt(myStart + 1);
    if (c == 'u') return getUnicodeEscapeSequenceType();
    if (c == 'x' && myAllowHex) return getHexEscapeSequenceType();
    if (myAllowOctal && isOctalDigit(c)) return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
    switch (c) {
      case 'n':
      case 'r':
      case 't':
      case 'b':
      case 'f':
      case '\\':
      case '\'':
      case '"':
        return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
      default:
        break;
    }
    if (c == myQuoteChar) return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
    if (myAdditionalValidEscapes != null && myAdditionalValidEscapes.indexOf(c) >= 0) return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
    if (myCanEscapeEolOrFramingSpaces && (c == '\n' || c == '\r' || c == ' ')) return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
    return handleSingleSlashEscapeSequence();
  }

  /** The type of an escape made of a backslash and one character that is not a known escape. */
  @NotNull
  protected IElementType handleSingleSlashEscapeSequence() {
    return StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN;
  }

  /** The type of the current unicode escape: valid when four hexadecimal digits follow the "u". */
  @NotNull
  protected IElementType getUnicodeEscapeSequenceType() {
    for (int i = myStart + 2; i < myStart + 6; i++) {
      if (i >= myEnd || !isHexDigit(myBuffer.charAt(i))) return StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN;
    }
    return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
  }

  @NotNull
  private IElementType getHexEscapeSequenceType() {
    for (int i = myStart + 2; i < myStart + 4; i++) {
      if (i >= myEnd || !isHexDigit(myBuffer.charAt(i))) return StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN;
    }
    return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
  }

  /** The end of the token that starts at the offset: an escape sequence or a run of plain characters. */
  private int locateToken(int start) {
    if (start >= myBufferEnd) return myBufferEnd;
    if (myBuffer.charAt(start) == '\\') {
      int i = start + 1;
      if (i >= myBufferEnd) return myBufferEnd;
      char c = myBuffer.charAt(i);
      if (c == 'u') return Math.min(locateUnicodeEscapeSequence(start, i), myBufferEnd);
      if (c == 'x' && myAllowHex) return Math.min(locateHexEscapeSequence(start, i), myBufferEnd);
      if (myAllowOctal && isOctalDigit(c)) {
        int end = i + 1;
        int maxEnd = c <= '3' ? start + 4 : start + 3;
        while (end < myBufferEnd && end < maxEnd && isOctalDigit(myBuffer.charAt(end))) end++;
        return end;
      }
      if (c == '\r' && i + 1 < myBufferEnd && myBuffer.charAt(i + 1) == '\n') return i + 2;
      return i + 1;
    }
    int i = start;
    while (i < myBufferEnd && myBuffer.charAt(i) != '\\') i++;
    return i;
  }

  /** The end of a hexadecimal escape that starts at start, with i the offset of its "x". */
  protected int locateHexEscapeSequence(int start, int i) {
    int offset = i + 1;
    while (offset < start + 4 && offset < myBufferEnd && isHexDigit(myBuffer.charAt(offset))) offset++;
    return offset;
  }

  /** The end of a unicode escape that starts at start, with i the offset of its "u". */
  protected int locateUnicodeEscapeSequence(int start, int i) {
    int offset = i + 1;
    while (offset < start + 6 && offset < myBufferEnd && isHexDigit(myBuffer.charAt(offset))) offset++;
    return offset;
  }

  private static boolean isHexDigit(char c) {
    return Character.digit(c, 16) >= 0;
  }

  private static boolean isOctalDigit(char c) {
    return c >= '0' && c <= '7';
  }

  @Override
  public int getTokenStart() {
    return myStart;
  }

  @Override
  public int getTokenEnd() {
    return myEnd;
  }

  @Override
  public void advance() {
    myStart = myEnd;
    myEnd = locateToken(myStart);
  }

  @Override
  @NotNull
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }

  @Override
  public String toString() {
    return "StringLiteralLexer {" + myStart + ", " + myEnd + "}";
  }
}
