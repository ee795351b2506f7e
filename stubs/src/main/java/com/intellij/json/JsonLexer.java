// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits JSON text into tokens: punctuation, strings (double or single quoted), numbers, the words true, false
 * and null (other words are identifiers), comments and white space.
 */
public class JsonLexer extends LexerBase {
  private CharSequence myBuffer = "";
  private int myEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private IElementType myTokenType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTokenEnd = startOffset;
    advance();
  }

  @Override
  public void advance() {
    myTokenStart = myTokenEnd;
    if (myTokenStart >= myEnd) {
      myTokenType = null;
      return;
    }
    char c = myBuffer.charAt(myTokenStart);
    int i = myTokenStart + 1;
    switch (c) {
      case '{' -> myTokenType = JsonElementTypes.L_CURLY;
      case '}' -> myTokenType = JsonElementTypes.R_CURLY;
      case '[' -> myTokenType = JsonElementTypes.L_BRACKET;
      case ']' -> myTokenType = JsonElementTypes.R_BRACKET;
      case ',' -> myTokenType = JsonElementTypes.COMMA;
      case ':' -> myTokenType = JsonElementTypes.COLON;
      case '"', '\'' -> {
        // up to the closing quote, or to the end of the line when there is none
        while (i < myEnd && myBuffer.charAt(i) != c && myBuffer.charAt(i) != '\n') {
          i += myBuffer.charAt(i) == '\\' && i + 1 < myEnd ? 2 : 1;
        }
        if (i < myEnd && myBuffer.charAt(i) == c) i++;
        myTokenType = c == '"' ? JsonElementTypes.DOUBLE_QUOTED_STRING : JsonElementTypes.SINGLE_QUOTED_STRING;
      }
      default -> {
        if (Character.isWhitespace(c)) {
          while (i < myEnd && Character.isWhitespace(myBuffer.charAt(i))) i++;
          myTokenType = TokenType.WHITE_SPACE;
        }
        else if (c == '/' && i < myEnd && myBuffer.charAt(i) == '/') {
          while (i < myEnd && myBuffer.charAt(i) != '\n') i++;
          myTokenType = JsonElementTypes.LINE_COMMENT;
        }
        else if (c == '/' && i < myEnd && myBuffer.charAt(i) == '*') {
          int close = myBuffer.toString().indexOf("*/", i + 1);
          i = close < 0 || close + 2 > myEnd ? myEnd : close + 2;
          myTokenType = JsonElementTypes.BLOCK_COMMENT;
        }
        else if (c == '-' || Character.isDigit(c)) {
          while (i < myEnd && isNumberPart(myBuffer.charAt(i), myBuffer.charAt(i - 1))) i++;
          // The loop above takes any run of digits, dots and e or E, with a sign only after e or
          // E, so 1.2.3 becomes one NUMBER token and a lone - is a NUMBER too; the IDE's lexer
          // follows the JSON number pattern instead.
          myTokenType = JsonElementTypes.NUMBER;
        }
        else if (Character.isJavaIdentifierStart(c)) {
          while (i < myEnd && Character.isJavaIdentifierPart(myBuffer.charAt(i))) i++;
          myTokenType = wordType(myBuffer.subSequence(myTokenStart, i).toString());
        }
        else {
          myTokenType = TokenType.BAD_CHARACTER;
        }
      }
    }
    myTokenEnd = i;
  }

  private static boolean isNumberPart(char c, char previous) {
    return Character.isDigit(c) || c == '.' || c == 'e' || c == 'E' || (c == '+' || c == '-') && (previous == 'e' || previous == 'E');
  }

  @NotNull
  private static IElementType wordType(@NotNull String word) {
    return switch (word) {
      case "true" -> JsonElementTypes.TRUE;
      case "false" -> JsonElementTypes.FALSE;
      case "null" -> JsonElementTypes.NULL;
      default -> JsonElementTypes.IDENTIFIER;
    };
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
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }
}
