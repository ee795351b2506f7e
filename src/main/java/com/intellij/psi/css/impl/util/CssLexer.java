/*
 * Splits a CSS buffer into tokens one at a time. start resets the range and state and finds the
 * first token, and each advance continues from the previous token's end. locateToken tries
 * comments, CDO/CDC, strings, hashes, at-keywords, numbers, unicode ranges, names and '!' forms in
 * that order, then hands any other character to locatePunctuation. The only state carried between
 * tokens is myBaseState, which a url name followed by '(' moves into the url states; getState
 * reports the state each token began in.
 */
package com.intellij.psi.css.impl.util;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.tree.IElementType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The CSS tokenizer. A name followed by '(' is a function token ("url" and "expression" have their
 * own tokens); numbers and their units are separate tokens ("10px" is a number and an identifier).
 * <p>
 * States: {@link #INITIAL}, {@link #AFTER_URI_START} (after "url", before its '('), {@link #IN_URL}
 * (between the parentheses of url(), where an unquoted address is one token).
 */
public class CssLexer extends LexerBase {
  public static final int INITIAL = 0;
  public static final int AFTER_URI_START = 1;
  public static final int IN_URL = 2;
  /**
   * start keeps only these two low bits of the initial state, so any higher bits a caller passes
   * are dropped.
   */
  protected static final int BASE_STATE_MASK = 3;

  /**
   * Keys are lowercase names without the '@'; atKeywordType lowercases a name before looking it
   * up.
   */
  @NonNls private static final Map<String, IElementType> AT_KEYWORDS = new HashMap<>();
  /**
   * Each prefix keeps its trailing '-', so stripping it leaves the bare at-rule name, as in
   * "-webkit-keyframes" to "keyframes".
   */
  @NonNls private static final List<String> VENDOR_PREFIXES = Arrays.asList("-webkit-", "-moz-", "-o-", "-ms-", "-khtml-");

  static {
    AT_KEYWORDS.put("import", CssElementTypes.CSS_IMPORT_SYM);
    AT_KEYWORDS.put("media", CssElementTypes.CSS_MEDIA_SYM);
    AT_KEYWORDS.put("page", CssElementTypes.CSS_PAGE_SYM);
    AT_KEYWORDS.put("font-face", CssElementTypes.CSS_FONTFACE_SYM);
    AT_KEYWORDS.put("charset", CssElementTypes.CSS_CHARSET_SYM);
    AT_KEYWORDS.put("namespace", CssElementTypes.CSS_NAMESPACE_SYM);
    AT_KEYWORDS.put("supports", CssElementTypes.CSS_SUPPORTS_SYM);
    AT_KEYWORDS.put("keyframes", CssElementTypes.CSS_KEYFRAMES_SYM);
    AT_KEYWORDS.put("document", CssElementTypes.CSS_DOCUMENT_SYM);
    AT_KEYWORDS.put("region", CssElementTypes.CSS_REGION_SYM);
    AT_KEYWORDS.put("viewport", CssElementTypes.CSS_VIEWPORT_SYM);
    AT_KEYWORDS.put("scope", CssElementTypes.CSS_SCOPE_SYM);
    AT_KEYWORDS.put("counter-style", CssElementTypes.CSS_COUNTER_STYLE_SYM);
    AT_KEYWORDS.put("apply", CssElementTypes.CSS_APPLY_SYM);
    AT_KEYWORDS.put("value", CssElementTypes.CSS_VALUE_SYM);
    // All sixteen page-margin box names map to the one margin token type.
    for (String margin : new String[]{"top-left-corner", "top-left", "top-center", "top-right", "top-right-corner",
      "bottom-left-corner", "bottom-left", "bottom-center", "bottom-right", "bottom-right-corner",
      "left-top", "left-middle", "left-bottom", "right-top", "right-middle", "right-bottom"}) {
      AT_KEYWORDS.put(margin, CssElementTypes.CSS_PAGE_MARGIN_SYM);
    }
  }

  private CharSequence myBuffer = "";
  private int myBufferEnd;
  private int myTokenStart;
  private int myTokenEnd;
  /**
   * State carried from one token to the next; myTokenStartState holds its value from when the
   * current token began, which is what getState reports.
   */
  private int myBaseState;
  private int myTokenStartState;
  /**
   * Null once the buffer end is reached.
   */
  private IElementType myTokenType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myBufferEnd = endOffset;
    myTokenStart = startOffset;
    myTokenEnd = startOffset;
    myBaseState = initialState & BASE_STATE_MASK;
    // The first token is lexed at once, so the getters are valid right after start.
    locateToken();
  }

  @Override
  public int getState() {
    // This is the state before the current token, not after it: for a url name token it is still
    // INITIAL while myBaseState is already AFTER_URI_START.
    return myTokenStartState;
  }

  @Override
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

  @Override
  public void advance() {
    // Tokens are contiguous: each one starts where the previous one ended.
    myTokenStart = myTokenEnd;
    locateToken();
  }

  @NotNull
  @Override
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }

  private char charAt(int offset) {
    // Returns 0 past the end so lookahead such as charAt(pos + 1) needs no bounds check; none of
    // the character tests here accepts 0.
    return offset < myBufferEnd ? myBuffer.charAt(offset) : 0;
  }

  private boolean startsWith(int offset, @NotNull String s) {
    // Only the buffer characters are lowercased, so s must be lowercase for a case-insensitive
    // match; for example "!IMPORTANT" matches "important".
    if (offset + s.length() > myBufferEnd) return false;
    for (int i = 0; i < s.length(); i++) {
      if (Character.toLowerCase(myBuffer.charAt(offset + i)) != s.charAt(i)) return false;
    }
    return true;
  }

  private void locateToken() {
    int pos = myTokenStart;
    // Record the state before any transition this token causes.
    myTokenStartState = myBaseState;
    // At the buffer end the token type becomes null and the token is empty.
    if (pos >= myBufferEnd) {
      myTokenType = null;
      myTokenEnd = pos;
      return;
    }
    char c = myBuffer.charAt(pos);

    if (myBaseState == AFTER_URI_START) {
      // If the next character is not '(' (possible when start is given this state), it is lexed as
      // in INITIAL.
      myBaseState = INITIAL;
      if (c == '(') {
        myBaseState = IN_URL;
        token(CssElementTypes.CSS_LPAREN, pos + 1);
        return;
      }
    }
    else if (myBaseState == IN_URL) {
      // Inside url() the state stays IN_URL until a ')' outside quotes. For "url( a.png )" the
      // tokens after "url" and "(" are whitespace, CSS_URL "a.png", whitespace and ')'.
      if (isWhitespace(c)) {
        token(CssElementTypes.CSS_WHITE_SPACE, skipWhitespace(pos));
        return;
      }
      if (c == ')') {
        myBaseState = INITIAL;
        token(CssElementTypes.CSS_RPAREN, pos + 1);
        return;
      }
      if (c == '"' || c == '\'') {
        token(CssElementTypes.CSS_STRING_TOKEN, readString(pos));
        return;
      }
      int end = pos;
      while (end < myBufferEnd && myBuffer.charAt(end) != ')' && !isWhitespace(myBuffer.charAt(end))) {
        // A backslash consumes the following character too, so "a\)b" stays one address instead of
        // ending at the escaped ')'.
        end += myBuffer.charAt(end) == '\\' && end + 1 < myBufferEnd ? 2 : 1;
      }
      token(CssElementTypes.CSS_URL, end);
      return;
    }

    if (isWhitespace(c)) {
      token(CssElementTypes.CSS_WHITE_SPACE, skipWhitespace(pos));
    }
    else if (c == '/' && charAt(pos + 1) == '*') {
      int end = pos + 2;
      while (end < myBufferEnd && !(myBuffer.charAt(end) == '*' && charAt(end + 1) == '/')) end++;
      // An unclosed comment runs to the buffer end; otherwise end sits on the closing '*' and +2
      // takes in the '/'.
      token(CssElementTypes.CSS_COMMENT, Math.min(end + 2, myBufferEnd));
    }
    else if (startsWith(pos, "<!--")) {
      // These are checked before names and punctuation, so "<!--" and "-->" each come out as a
      // single token.
      token(CssElementTypes.CSS_CDO, pos + 4);
    }
    else if (startsWith(pos, "-->")) {
      token(CssElementTypes.CSS_CDC, pos + 3);
    }
    else if (c == '"' || c == '\'') {
      token(CssElementTypes.CSS_STRING_TOKEN, readString(pos));
    }
    else if (c == '#') {
      int end = readNameChars(pos + 1);
      // A lone '#' with no name after it is a one-character bad token. The name may start with a
      // digit, as in "#123".
      token(end > pos + 1 ? CssElementTypes.CSS_HASH : CssElementTypes.CSS_BAD_CHARACTER, Math.max(end, pos + 1));
    }
    else if (c == '@') {
      // The at-keyword name must pass isNameStart, so "@1" or a bare "@" gives a bad character for
      // the '@' alone.
      int end = isNameStart(pos + 1) ? readNameChars(pos + 1) : pos + 1;
      if (end == pos + 1) {
        token(CssElementTypes.CSS_BAD_CHARACTER, pos + 1);
      }
      else {
        token(atKeywordType(myBuffer.subSequence(pos + 1, end).toString()), end);
      }
    }
    else if (isDigit(c) || c == '.' && isDigit(charAt(pos + 1))) {
      // Units are separate tokens: "1em" is CSS_NUMBER "1" then an ident, because readNumber takes
      // an 'e' only when a digit or a signed digit follows. A '-' before a digit is neither a
      // number start nor a name start, so "-5" lexes as CSS_MINUS then CSS_NUMBER.
      token(CssElementTypes.CSS_NUMBER, readNumber(pos));
    }
    else if ((c == 'u' || c == 'U') && charAt(pos + 1) == '+' && (isHexDigit(charAt(pos + 2)) || charAt(pos + 2) == '?')) {
      // This is checked before names, so "u+" does not become the ident "u". Up to six hex digits
      // or '?' follow "u+" (end stops before pos + 8), then an optional '-' and up to six hex
      // digits, so "U+0025-00FF" is one token.
      int end = pos + 2;
      while (end < myBufferEnd && end < pos + 8 && (isHexDigit(myBuffer.charAt(end)) || myBuffer.charAt(end) == '?')) end++;
      if (charAt(end) == '-' && isHexDigit(charAt(end + 1))) {
        end++;
        int rangeStart = end;
        while (end < myBufferEnd && end < rangeStart + 6 && isHexDigit(myBuffer.charAt(end))) end++;
      }
      token(CssElementTypes.CSS_UNICODE_RANGE, end);
    }
    else if (isNameStart(pos)) {
      int end = readNameChars(pos);
      // The '(' is not part of the token; it is lexed next, as CSS_LPAREN by locatePunctuation or,
      // after url, in the AFTER_URI_START branch. Function names are compared case-insensitively.
      if (charAt(end) == '(') {
        String name = myBuffer.subSequence(pos, end).toString().toLowerCase(Locale.ENGLISH);
        if (name.equals("url")) {
          myBaseState = AFTER_URI_START;
          token(CssElementTypes.CSS_URI_START, end);
        }
        else if (name.equals("expression")) {
          token(CssElementTypes.CSS_EXPRESSION, end);
        }
        else {
          token(CssElementTypes.CSS_FUNCTION_TOKEN, end);
        }
      }
      else {
        token(CssElementTypes.CSS_IDENT, end);
      }
    }
    else if (c == '!') {
      // Whitespace may sit between '!' and "important" and becomes part of the one CSS_IMPORTANT
      // token, as in "! important"; "!=" and "!name" are tried only after that.
      int end = skipWhitespace(pos + 1);
      if (startsWith(end, "important")) {
        token(CssElementTypes.CSS_IMPORTANT, end + "important".length());
      }
      else if (charAt(pos + 1) == '=') {
        token(CssElementTypes.CSS_JQUERY_NOT_EQUALS, pos + 2);
      }
      else if (isNameStart(pos + 1)) {
        token(CssElementTypes.CSS_HACK, readNameChars(pos + 1));
      }
      else {
        token(CssElementTypes.CSS_BAD_CHARACTER, pos + 1);
      }
    }
    else {
      // Everything else is an operator of one or more characters, or a single bad character.
      locatePunctuation(pos, c);
    }
  }

  private void locatePunctuation(int pos, char c) {
    char next = charAt(pos + 1);
    switch (c) {
      case '{': token(CssElementTypes.CSS_LBRACE, pos + 1); break;
      case '}': token(CssElementTypes.CSS_RBRACE, pos + 1); break;
      case '(': token(CssElementTypes.CSS_LPAREN, pos + 1); break;
      case ')': token(CssElementTypes.CSS_RPAREN, pos + 1); break;
      case '[': token(CssElementTypes.CSS_LBRACKET, pos + 1); break;
      case ']': token(CssElementTypes.CSS_RBRACKET, pos + 1); break;
      case ';': token(CssElementTypes.CSS_SEMICOLON, pos + 1); break;
      case ':': token(CssElementTypes.CSS_COLON, pos + 1); break;
      case ',': token(CssElementTypes.CSS_COMMA, pos + 1); break;
      case '.': token(CssElementTypes.CSS_PERIOD, pos + 1); break;
      case '+': token(CssElementTypes.CSS_PLUS, pos + 1); break;
      case '-': token(CssElementTypes.CSS_MINUS, pos + 1); break;
      case '=': token(CssElementTypes.CSS_EQ, pos + 1); break;
      case '%': token(CssElementTypes.CSS_PERCENT, pos + 1); break;
      case '~': token(next == '=' ? CssElementTypes.CSS_INCLUDES : CssElementTypes.CSS_TILDA, next == '=' ? pos + 2 : pos + 1); break;
      case '|': token(next == '=' ? CssElementTypes.CSS_DASHMATCH : CssElementTypes.CSS_PIPE, next == '=' ? pos + 2 : pos + 1); break;
      case '*': token(next == '=' ? CssElementTypes.CSS_CONTAINS : CssElementTypes.CSS_ASTERISK, next == '=' ? pos + 2 : pos + 1); break;
      // '$' is only valid as "$="; on its own it is a bad character.
      case '$': token(next == '=' ? CssElementTypes.CSS_ENDS_WITH : CssElementTypes.CSS_BAD_CHARACTER, next == '=' ? pos + 2 : pos + 1); break;
      case '^':
        if (next == '=') token(CssElementTypes.CSS_BEGINS_WITH, pos + 2);
        else if (next == '^') token(CssElementTypes.CSS_CAT, pos + 2);
        else token(CssElementTypes.CSS_HAT, pos + 1);
        break;
      case '>':
        if (next == '>' && charAt(pos + 2) == '>') token(CssElementTypes.CSS_GT_GT_GT, pos + 3);
        else token(CssElementTypes.CSS_GT, pos + 1);
        break;
      case '/':
        // startsWith matches "/deep/" case-insensitively; any other '/' is a plain slash.
        if (startsWith(pos, "/deep/")) token(CssElementTypes.CSS_SLASHED_COMBINATOR, pos + 6);
        else token(CssElementTypes.CSS_SLASH, pos + 1);
        break;
      default:
        token(CssElementTypes.CSS_BAD_CHARACTER, pos + 1);
    }
  }

  private void token(@NotNull IElementType type, int end) {
    myTokenType = type;
    myTokenEnd = end;
  }

  @NotNull
  private static IElementType atKeywordType(@NotNull String name) {
    // The lookup is case-insensitive, so "@MEDIA" gives the media token type.
    String lower = name.toLowerCase(Locale.ENGLISH);
    IElementType type = AT_KEYWORDS.get(lower);
    if (type != null) return type;
    // Vendor-prefixed forms count only for keyframes, document, viewport and region.
    // "@-webkit-keyframes" gives the keyframes type, while "@-moz-media" falls through to the
    // generic CSS_ATKEYWORD.
    for (String prefix : VENDOR_PREFIXES) {
      if (lower.startsWith(prefix)) {
        IElementType prefixed = AT_KEYWORDS.get(lower.substring(prefix.length()));
        if (prefixed == CssElementTypes.CSS_KEYFRAMES_SYM || prefixed == CssElementTypes.CSS_DOCUMENT_SYM ||
            prefixed == CssElementTypes.CSS_VIEWPORT_SYM || prefixed == CssElementTypes.CSS_REGION_SYM) {
          return prefixed;
        }
      }
    }
    return CssElementTypes.CSS_ATKEYWORD;
  }

  private int skipWhitespace(int pos) {
    while (pos < myBufferEnd && isWhitespace(myBuffer.charAt(pos))) pos++;
    return pos;
  }

  /**
   * The end of a string starting at the quote: after the closing quote, or at the end of the line
   * when the string is not closed.
   */
  private int readString(int pos) {
    // Works for either quote character; only the same quote closes the string.
    char quote = myBuffer.charAt(pos);
    int end = pos + 1;
    while (end < myBufferEnd) {
      char c = myBuffer.charAt(end);
      // A backslash takes the next character with it, so an escaped quote does not close the
      // string and an escaped newline continues it onto the next line.
      if (c == '\\' && end + 1 < myBufferEnd) {
        end += 2;
        continue;
      }
      if (c == quote) return end + 1;
      // An unclosed string stops before the line break and leaves the newline for the whitespace
      // token.
      if (c == '\n' || c == '\r') return end;
      end++;
    }
    return end;
  }

  private int readNumber(int pos) {
    int end = pos;
    while (isDigit(charAt(end))) end++;
    // The '.' needs a digit after it: "1." lexes as the number "1" followed by a period token.
    if (charAt(end) == '.' && isDigit(charAt(end + 1))) {
      end++;
      while (isDigit(charAt(end))) end++;
    }
    char e = charAt(end);
    if ((e == 'e' || e == 'E') &&
        (isDigit(charAt(end + 1)) || (charAt(end + 1) == '+' || charAt(end + 1) == '-') && isDigit(charAt(end + 2)))) {
      // Skips the 'e' and the sign or first digit, so "2e-3" and "2E5" are single numbers.
      end += 2;
      while (isDigit(charAt(end))) end++;
    }
    return end;
  }

  /**
   * Whether a name starts here: a letter, '_', a non-ASCII character or an escape, optionally after
   * one or two '-'.
   */
  private boolean isNameStart(int pos) {
    char c = charAt(pos);
    if (c == '-') {
      char next = charAt(pos + 1);
      // A double dash starts a name unless '>' follows, so "--foo" is one name. A single dash
      // needs a name character or an escape after it.
      return next == '-' ? !(charAt(pos + 2) == '>') : isNameStartChar(next) || next == '\\';
    }
    // An escape counts only when a character other than a newline follows the backslash.
    return isNameStartChar(c) || c == '\\' && pos + 1 < myBufferEnd && charAt(pos + 1) != '\n';
  }

  private int readNameChars(int pos) {
    int end = pos;
    while (end < myBufferEnd) {
      char c = myBuffer.charAt(end);
      // Escapes take two characters; a backslash before a newline or at the buffer end ends the
      // name.
      if (c == '\\' && end + 1 < myBufferEnd && myBuffer.charAt(end + 1) != '\n') {
        end += 2;
      }
      else if (isNameStartChar(c) || isDigit(c) || c == '-') {
        end++;
      }
      else {
        break;
      }
    }
    return end;
  }

  private static boolean isNameStartChar(char c) {
    // Every char at or above 0x80 counts as a name character.
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c >= 0x80;
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  private static boolean isHexDigit(char c) {
    return isDigit(c) || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
  }

  private static boolean isWhitespace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
  }
}
