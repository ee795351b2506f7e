package com.intellij.lang.javascript;

import com.intellij.lexer.StringLiteralLexer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSStringLiteralLexer extends StringLiteralLexer {
  private final boolean myAllowUnicodeEscapesWithinBraces;
  private final boolean myAllowNonEscapesAfterSlash;

  public JSStringLiteralLexer(char quoteChar,
                              IElementType originalToken,
                              String additionalValidEscapes,
                              boolean allowOctal,
                              boolean allowUnicodeEscapesWithinBraces,
                              boolean allowNonEscapesAfterSlash) {
    super(quoteChar, originalToken, true, additionalValidEscapes, allowOctal, true);
    myAllowUnicodeEscapesWithinBraces = allowUnicodeEscapesWithinBraces;
    myAllowNonEscapesAfterSlash = allowNonEscapesAfterSlash;
  }

  @NotNull
  protected IElementType getUnicodeEscapeSequenceType() {
    if (myAllowUnicodeEscapesWithinBraces && myStart + 2 < myEnd && myBuffer.charAt(myStart + 2) == '{') {
      int i = myStart + 3;
      boolean foundHex = false;
      boolean hadDigitBefore = false;
      while (i < myEnd) {
        final char c = myBuffer.charAt(i);

        if (hadDigitBefore && c == '_') {
          i++; hadDigitBefore = false;
          continue;
        }

        if (!StringUtil.isHexDigit(c)) break;

        foundHex = true;
        hadDigitBefore = true;
        i++;
      }

      return foundHex && i < myEnd && myBuffer.charAt(i) == '}'
        ? StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN
        : StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN;
    }

    int digitsCount = 0;
    boolean hadDigitBefore = false;
    for (int i = myStart + 2; digitsCount < 4; i++) {
      if (i >= myEnd) return StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN;

      final char c = myBuffer.charAt(i);
      if (!StringUtil.isHexDigit(c)) {
        if (hadDigitBefore && c == '_') {
          hadDigitBefore = false;
          continue;
        }
        return StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN;
      }

      hadDigitBefore = true;
      digitsCount++;
    }
    return StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
  }

  @Override
  protected @NotNull IElementType handleSingleSlashEscapeSequence() {
    // In the lenient mode a backslash that starts no known escape stays part of the literal token.
    return myAllowNonEscapesAfterSlash ? myOriginalLiteralToken : super.handleSingleSlashEscapeSequence();
  }

  @Override
  protected int locateHexEscapeSequence(final int start, final int i) {
    if (!myAllowNonEscapesAfterSlash) {
      return super.locateHexEscapeSequence(start, i);
    }

    // Scans from i+1 up to start+4, the span of the two digits in \xHH. For "\x4G" the G marks it
    // invalid and only the backslash is returned as the escape, leaving the rest as text.
    var offset = i + 1;
    var isValid = true;

    for (; offset < start + 4; ++offset) {
      // '\' at the end of the file.
      if (offset == myBufferEnd) {
        // Reaching the end of the buffer keeps the sequence valid only when it happens at start+3.
        isValid = isValid && offset==start+3;
        break;
      }

      var c = myBuffer.charAt(offset);
      if (!StringUtil.isHexDigit(c)) {
        isValid = false;
      }
      // '\' at the end of a line.
      if (c == '\n' || myBuffer.charAt(offset) == myQuoteChar) {
        break;
      }
    }

    // '\x' treated as single char.
    return !isValid ? start + 1 : offset;
  }

  protected int locateUnicodeEscapeSequence(final int start, final int i) {
    int offset = i + 1;
    // Consumes hex digits and single underscores after digits, then includes the closing brace if
    // present; only a stop character other than '}' marks it invalid, and an unterminated run to
    // the buffer end stays valid.
    if (myAllowUnicodeEscapesWithinBraces && offset < myBufferEnd && myBuffer.charAt(offset) == '{') {
      ++offset;
      var hadDigitBefore = false;
      var isValid = true;
      while (offset < myBufferEnd) {
        final char c = myBuffer.charAt(offset);
        if (StringUtil.isHexDigit(c)) {
          hadDigitBefore = true;
          offset++;
          continue;
        }
        if (hadDigitBefore && c == '_') {
          hadDigitBefore = false;
          offset++;
          continue;
        }
        if (c != '}') isValid = false;
        break;
      }
      if (offset < myBufferEnd && myBuffer.charAt(offset) == '}') offset++;
      return myAllowNonEscapesAfterSlash && !isValid ? start + 1 : offset;
    }
    else {
      int digitsCount = 0;
      var isValid = true;
      while (digitsCount < 4) {
        // '\' at the end of the file.
        if (offset == myBufferEnd) return myAllowNonEscapesAfterSlash ? start + 1 : offset;
        char c = myBuffer.charAt(offset);
        // '\' at the end of a line.
        if (c == '\n' || c == myQuoteChar) {
          return myAllowNonEscapesAfterSlash && !isValid ? start + 1 : offset;
        }
        if (StringUtil.isHexDigit(c)) {
          digitsCount++;
        }
        else {
          isValid = false;
        }
        offset++;
      }
      return myAllowNonEscapesAfterSlash && !isValid ? start + 1 : offset;
    }
  }

}
