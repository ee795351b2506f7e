/*
 * Static helpers for JavaScript literal text: switching a string literal's quote style, escaping
 * and unescaping string contents, stripping quotes, quoting qualified-name components, and
 * classifying or parsing numeric literals. Both the plain and the template-string escapers pass
 * each character through escapeSingleChar, and they differ only in the flags they set. Template
 * escaping hands each `${...}` argument to the JS lexer, so nested braces and strings inside the
 * argument are copied unchanged. Unescaping replaces unicode escapes first and then simple
 * escapes. The only shared state is the static NUMERIC_MATCHERS map, filled once by the static
 * initializer.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringUtil {

  public static final char SIMPLE_QUOTE = '\'';
  public static final char DOUBLE_QUOTE = '"';
  /**
   * Maps a test on literal text to a literal kind; LinkedHashMap keeps insertion order, so
   * iteration visits the tests in the order they are put below. The two DEC entries use distinct
   * lambda keys, so both are kept.
   */
  public static final Map<Condition<String>, JSLiteralExpressionKind> NUMERIC_MATCHERS = new LinkedHashMap<>();

  static {
    NUMERIC_MATCHERS.put((Condition<String>)s -> "0".equals(s), JSLiteralExpressionKind.DEC);
    NUMERIC_MATCHERS.put((Condition<String>)s -> "0n".equals(s), JSLiteralExpressionKind.DEC_BIGINT);
    // Hex allows e/E because they are hex digits; for example "0x1e" still counts as HEX.
    NUMERIC_MATCHERS.put((Condition<String>)s -> numberMatchesByPrefix(s, "0x", "0X", true), JSLiteralExpressionKind.HEX);
    NUMERIC_MATCHERS.put((Condition<String>)s -> numberMatchesByPrefix(s, "0b", "0B", false), JSLiteralExpressionKind.BIN);
    NUMERIC_MATCHERS.put((Condition<String>)s -> numberMatchesByPrefix(s, "0o", "0O", false), JSLiteralExpressionKind.OCT);
    // Any other text starting with 0 whose second char is not a dot, such as "017", is classified
    // as the legacy octal form.
    NUMERIC_MATCHERS.put((Condition<String>)s -> s.length() > 1 && s.charAt(0) == '0' && s.charAt(1) != '.',
                         JSLiteralExpressionKind.OBSOLETE_OCT);
    // Plain integers without a dot or exponent, such as "42"; decimals like "1.5" or "1e3" match
    // no entry.
    NUMERIC_MATCHERS.put((Condition<String>)s -> !StringUtil.containsAnyChar(s, ".eE"), JSLiteralExpressionKind.DEC);
  }

  private JSStringUtil() {
  }

  /**
   * Text of a single quote char alone also passes, because its first and last characters are the
   * same one.
   */
  public static boolean isSingleQuoteStringLiteral(PsiElement expression) {
    String value = expression.getText();
    return value != null && value.length() > 0 && value.charAt(0) == SIMPLE_QUOTE && value.charAt(value.length() - 1) == SIMPLE_QUOTE;
  }

  public static boolean isDoubleQuoteStringLiteral(PsiElement expression) {
    final String value = expression.getText();
    return isDoubleQuotedString(value);
  }

  public static boolean isDoubleQuotedString(@Nullable String value) {
    return value != null && value.length() > 0 && value.charAt(0) == DOUBLE_QUOTE && value.charAt(value.length() - 1) == DOUBLE_QUOTE;
  }

  @NotNull
  public static String changeQuotes(String jsStringLiteral) {
    char oldQuote;
    char newQuote;
    if (jsStringLiteral.startsWith("'")) {
      oldQuote = SIMPLE_QUOTE;
      newQuote = DOUBLE_QUOTE;
    }
    else if (jsStringLiteral.startsWith("\"")) {
      oldQuote = DOUBLE_QUOTE;
      newQuote = SIMPLE_QUOTE;
    }
    else {
      return jsStringLiteral;
    }

    // Only the body between the outer quotes is rewritten; the outer quotes are swapped afterwards
    // by setCharAt, which works because the body rewrite never moves the first buffer char.
    final StringBuilder stringBuilder = changeQuotesInternal(jsStringLiteral, oldQuote, newQuote, 1, jsStringLiteral.length() - 1);
    stringBuilder.setCharAt(0, newQuote);
    stringBuilder.setCharAt(stringBuilder.length() - 1, newQuote);

    return stringBuilder.toString();
  }

  @NotNull
  public static String changeQuotesInLiteralValue(String value, char oldQuote, char newQuote) {
    return changeQuotesInternal(value, oldQuote, newQuote, 0, value.length()).toString();
  }

  @NotNull
  private static StringBuilder changeQuotesInternal(String source, char oldQuote, char newQuote, int startIndex, int endIndex) {
    final StringBuilder buffer = new StringBuilder(source);

    boolean screened = false;
    int bufferIndex = startIndex;
    for (int i = startIndex; i < endIndex; i++) {
      char c = source.charAt(i);
      if (screened) {
        if (c == oldQuote) {
          // The backslash sits just before bufferIndex; after deleting it the quote moves to
          // bufferIndex - 1, so bufferIndex is deliberately not advanced.
          buffer.deleteCharAt(bufferIndex - 1);
        }
        else {
          bufferIndex++;
        }
        screened = false;
      }
      else {
        if (c == '\\') {
          screened = true;
        }
        else if (c == newQuote) {
          // Inserts before the quote and steps past the inserted backslash; the shared increment
          // below then steps past the quote itself.
          buffer.insert(bufferIndex++, '\\');
        }
        bufferIndex++;
      }
    }
    return buffer;
  }

  /**
   * Unescapes the simple escape sequences; unicode and hex escapes are kept as they are.
   */
  @NotNull
  public static String unescapeSimpleStringChars(@NotNull String chars) {
    int index = 0;
    StringBuilder outChars = new StringBuilder();

    while(index < chars.length()) {
      char c = chars.charAt(index);
      index++;
      if (c == '\\') {
        // A lone trailing backslash is dropped from the output.
        if (index >= chars.length()) {
          break;
        }
        c = chars.charAt(index);
        index++;

        if (c == 'u' || c == 'x') {
          // unicode and hex escapes stay escaped
          outChars.append('\\').append(c);
          continue;
        }

        switch (c) {
          case 'b':
            outChars.append('\b');
            break;
          case 't':
            outChars.append('\t');
            break;
          case 'n':
            outChars.append('\n');
            break;
          case 'f':
            outChars.append('\f');
            break;
          case 'r':
            outChars.append('\r');
            break;

          case '"':
          case '/':
          case '\\':
          case '\'':
            outChars.append(c);
            break;

          case '\n':
            // an escaped line break keeps the line break
            outChars.append('\n');
            break;

          // Unknown escapes yield the escaped char without its backslash, e.g. \q gives q and \0
          // gives 0.
          default:
            outChars.append(c);
        }
      }
      else {
        outChars.append(c);
      }
    }
    return outChars.toString();
  }

  /**
   * Escapes text for a backtick template literal. Backticks get a backslash, and backslashes are
   * doubled when escapeSlash is set. Line breaks are never escaped, because escapeNewlines is
   * false. Whitespace controls are escaped only when escapeWhitespace is set. A `${` preceded by a
   * backslash is treated as plain text.
   */
  public static String escapeTemplateStringChars(@NotNull String source,
                                                 boolean escapeSlash,
                                                 boolean escapeWhitespace,
                                                 @NotNull PsiElement context) {
    StringBuilder result = new StringBuilder();
    int index = 0;
    while (index < source.length()) {
      char ch = source.charAt(index);
      // "${" opens a template argument, copied unchanged up to its closing brace unless preceded
      // by '\'.
      if (ch == '$' && index < source.length() - 1 && source.charAt(index + 1) == '{' && (index == 0 || source.charAt(index - 1) != '\\')) {
        // context only picks the lexer dialect; end points just past the argument's closing brace,
        // so the brace is copied as well.
        int end = findTemplateArgumentEnd(source, index + 2, context);
        result.append(source, index, end);
        index = end;
        continue;
      }

      escapeSingleChar(source, '`', escapeSlash, false, escapeWhitespace, false, result, index);
      index++;
    }
    return result.toString();
  }

  /**
   * Lexes from just after `${` and counts braces. Both `${` and `{` open a level, and the `}` that
   * takes the depth to -1 closes the argument. Braces inside string tokens are not counted because
   * the lexer treats the string as a single token. If no closing brace is found, the rest of the
   * source is returned as the argument.
   */
  private static int findTemplateArgumentEnd(@NotNull String source, int startIndex, @NotNull PsiElement context) {
    // Falls back to the ECMAScript 6 options when the element has no detected dialect.
    DialectOptionHolder dialect = ObjectUtils.coalesce(DialectDetector.dialectOfElement(context),
                                                       JavaScriptSupportLoader.ECMA_SCRIPT_6.getOptionHolder());
    Lexer lexer = new JSFlexAdapter(dialect);
    lexer.start(source, startIndex, source.length());
    int depth = 0;

    while (lexer.getTokenType() != null) {
      if (lexer.getTokenType() == JSTokenTypes.DOLLAR) {
        // Consumes the `$`; if an LBRACE follows, the shared advance below consumes it after it is
        // counted.
        lexer.advance();
        if (lexer.getTokenType() == JSTokenTypes.LBRACE) {
          depth++;
        }
      }
      else if (lexer.getTokenType() == JSTokenTypes.LBRACE) {
        depth++;
      }
      else if (lexer.getTokenType() == JSTokenTypes.RBRACE) {
        if (--depth == -1) {
          return lexer.getTokenEnd();
        }
      }
      lexer.advance();
    }
    return source.length();
  }

  public static void escapeSimpleStringChars(@NotNull final String str,
                                             final char quote,
                                             final boolean escapeNewlines,
                                             final boolean escapeWhitespace,
                                             final boolean escapeTemplateStringArg,
                                             @NotNull final StringBuilder buffer) {
    for (int idx = 0; idx < str.length(); idx++) {
      escapeSingleChar(str, quote, true, escapeNewlines, escapeWhitespace, escapeTemplateStringArg, buffer, idx);
    }
  }

  /**
   * Appends the escaped form of the single char at idx, using its neighbours to decide. The
   * previous char decides how quotes and `{` are handled, and the next two chars decide whether a
   * backslash begins a unicode or hex escape.
   */
  private static void escapeSingleChar(@NotNull String str,
                                       char quote,
                                       boolean escapeSlash,
                                       boolean escapeNewlines,
                                       boolean escapeWhitespace,
                                       boolean escapeTemplateStringArg,
                                       @NotNull StringBuilder buffer,
                                       int idx) {
    final char ch = str.charAt(idx);
    final char previous = idx > 0 ? str.charAt(idx - 1) : '\0';
    if (escapeSlash && ch == '\\') {
      final char next = idx < str.length() - 1 ? str.charAt(idx + 1) : '\0';
      final char afterNext = idx < str.length() - 2 ? str.charAt(idx + 2) : '\0';
      if ((next != 'u' && next != 'x') || !StringUtil.isHexDigit(afterNext)) {
        buffer.append("\\\\");
      }
      else {
        buffer.append('\\');
      }
    }
    else if (ch == quote) {
      // A quote already preceded by a backslash is not escaped again, unless that backslash was
      // itself escaped.
      if (escapeSlash || previous != '\\') buffer.append("\\");
      buffer.append(ch);
    }
    else if (escapeTemplateStringArg && ch == '{') {
      // Breaks up `${` so it cannot open a template argument: `${x}` becomes `$\{x}`.
      if (previous == '$') {
        buffer.append("\\").append(ch);
      }
      else {
        buffer.append(ch);
      }
    }
    else {
      if (escapeWhitespace) {
        if (ch == '\b') {
          buffer.append("\\b");
          return;
        }

        if (ch == '\t') {
          buffer.append("\\t");
          return;
        }

        if (ch == '\f') {
          buffer.append("\\f");
          return;
        }

        if (ch == '\r') {
          buffer.append("\\r");
          return;
        }
      }

      if (escapeNewlines && ch == '\n') {
        buffer.append("\\n");
      }
      else {
        buffer.append(ch);
      }
    }
  }

  @NotNull
  @Contract(pure = true)
  public static String unquoteAndUnescapeString(@NotNull String s) {
    return unquoteString(s, true);
  }

  @NotNull
  @Contract(pure = true)
  private static String unquoteString(@NotNull String s, boolean unescape) {
    // Relies on StringUtil to confirm matching quotes at both ends. Unquoted input gets only its
    // unicode escapes replaced when unescaping, not its simple escapes.
    if (StringUtil.isQuotedString(s)) {
      String unquotedString = s.substring(1, s.length() - 1);
      return unescape ? unescapeStringLiteralValue(unquotedString) : unquotedString;
    }
    return unescape ? StringUtil.replaceUnicodeEscapeSequences(s) : s;
  }

  @NotNull
  @Contract(pure = true)
  public static String unquoteAndUnescapeStringLiteralValue(@NotNull String quotedString) {
    return unquoteAndUnescapeStringLiteralValue(quotedString, true);
  }

  @NotNull
  @Contract(pure = true)
  public static String unquoteStringLiteralValue(@NotNull String quotedString) {
    return unquoteAndUnescapeStringLiteralValue(quotedString, false);
  }

  @NotNull
  @Contract(pure = true)
  private static String unquoteAndUnescapeStringLiteralValue(@NotNull String quotedString, boolean unescape) {
    // Handles an unterminated literal: text with an opening quote but no matching close, such as
    // "abc, loses only its leading quote.
    if (!StringUtil.isQuotedString(quotedString) && quotedString.length() > 0) {
      char firstChar = quotedString.charAt(0);
      if (firstChar == DOUBLE_QUOTE || firstChar == SIMPLE_QUOTE) {
        String unquotedString = quotedString.substring(1);
        return unescape ? unescapeStringLiteralValue(unquotedString) : unquotedString;
      }
    }
    return unquoteString(quotedString, unescape);
  }

  @NotNull
  @Contract(pure = true)
  public static String unescapeStringLiteralValue(@NotNull String value) {
    return unescapeSimpleStringChars(StringUtil.replaceUnicodeEscapeSequences(value));
  }

  /**
   * @param value numeric value to parse
   * @return A double value according to JavaScript specification
   * @throws NumberFormatException in case string has illegal format
   */
  public static double parseNumericValue(@NotNull String value) throws NumberFormatException {
    // Only the numeric value is used, so any text after the number is ignored; for example "12px"
    // yields 12.0.
    return parseNumericValue(value, 0, false).getValue();
  }

  @NotNull
  public static String wrapQualifiedNameComponent(@NotNull String name) {
    boolean hasUnquotedDot = false;
    char quote = 0;
    boolean isEscaped = false;
    for (int i = 0; i < name.length(); i++) {
      if (isEscaped) {
        isEscaped = false;
      }
      else {
        char c = name.charAt(i);
        if (quote == 0) {
          // A quote opens only when it is not preceded by a backslash; once inside a quote, a
          // backslash skips the next char.
          if ((c == '"' || c == '\'') && (i == 0 || name.charAt(i - 1) != '\\')) {
            quote = c;
          }
          else if (c == '.') {
            hasUnquotedDot = true;
            // One unquoted dot is enough to force wrapping, so the scan stops here.
            break;
          }
        }
        else {
          if (c == '\\') {
            isEscaped = true;
          }
          else if ((c == '"' || c == '\'') && quote == c) {
            quote = 0;
          }
        }
      }
    }
    if (hasUnquotedDot || quote != 0) {
      StringBuilder buf = new StringBuilder(name);
      StringUtil.escapeChar(buf, '\\');
      StringUtil.escapeChar(buf, '"');
      buf.insert(0, '"').append('"');
      return buf.toString();
    }
    return name;
  }

  @NotNull
  public static String unwrapQualifiedNameComponent(@NotNull String s) {
    // Needs double quotes at both ends and a length of at least 2; the body has its \" and \\
    // escapes removed, e.g. "a.b" gives a.b.
    if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
      String body = s.substring(1, s.length() - 1);
      body = StringUtil.unescapeChar(body, '"');
      body = StringUtil.unescapeChar(body, '\\');
      return body;
    }
    return s;
  }

  @NotNull
  public static NumberParseResult parseNumericValue(@NotNull String value,
                                                    int startOffset,
                                                    boolean allowPlus) throws NumberFormatException {
    int offset = startOffset;
    int totalLength = value.length();
    if (totalLength == 0) {
      throw new NumberFormatException("Value cannot be empty");
    }
    if (offset >= totalLength) {
      throw new NumberFormatException("Offset " + offset + " cannot be greater than string length " + totalLength);
    }

    char sign = value.charAt(offset);
    boolean signed = sign == '-' || allowPlus && sign == '+';
    if (signed) {
      offset++;
    }
    char ch0 = value.charAt(offset);
    if (!Character.isDigit(ch0) && ch0 != '.') {
      throw new NumberFormatException("Invalid numeric value " + value);
    }
    char ch = ch0;
    StringBuilder builder = new StringBuilder();
    if (signed) {
      builder.append(sign);
    }
    if (ch == '0') {
      // "0" alone yields 0.0.
      if (++offset >= totalLength) {
        return new NumberParseResult((double)0);
      }
      ch = value.charAt(offset);
      if (ch != '.') {
        Function<Character, Boolean> allowedCharFilter;
        int radix;
        switch (ch) {
          case 'b':
          case 'B':
            allowedCharFilter = c -> c == '0' || c == '1';
            radix = 2;
            break;
          case 'o':
          case 'O':
            allowedCharFilter = c -> StringUtil.isOctalDigit(c);
            radix = 8;
            break;
          case 'x':
          case 'X':
            allowedCharFilter = c -> StringUtil.isHexDigit(c);
            radix = 16;
            break;
          default:
            // Any other char after a leading 0, such as a digit, letter or underscore, yields 0.0
            // and drops any sign; for example "017" gives 0.0.
            return new NumberParseResult(.0);
        }
        if (++offset < totalLength) {
          ch = value.charAt(offset);
          while (allowedCharFilter.fun(ch)) {
            offset++;
            builder.append(ch);
            if (offset >= totalLength) {
              break;
            }
            ch = value.charAt(offset);
            if (ch == '_') {
              if (++offset >= totalLength) {
                break;
              }
              ch = value.charAt(offset);
            }
          }
        }
        String s = builder.toString();
        // The builder holds the optional sign plus the digits without their prefix; for example
        // "-0x1F" parses "-1F" in radix 16 to -31. A prefix with no valid digits, as in "0x",
        // leaves only the sign or nothing, and parseLong then throws NumberFormatException.
        return new NumberParseResult(Long.parseLong(s, radix));
      }
      builder.append("0");
    }
    // Also covers a leading dot, as in ".5", which builds ".5". A lone "." throws. After a leading
    // 0, a trailing dot as in "0." leaves the builder at "0" and gives 0.0.
    if (ch == '.') {
      if (++offset < totalLength) {
        builder.append(ch);
        ch = value.charAt(offset);
      }
      else if (totalLength == 1) {
        throw new NumberFormatException("Invalid numeric value " + value);
      }
    }
    boolean hadDot = false;
    boolean hadExp = false;
    while (Character.isDigit(ch)) {
      offset++;
      builder.append(ch);
      if (offset >= totalLength) {
        break;
      }
      ch = value.charAt(offset);
      if (ch == '_') {
        if (++offset >= totalLength) {
          break;
        }
        ch = value.charAt(offset);
      }
      // Only one dot is accepted; a dot followed by a non-digit ends the loop, so "1.x" parses
      // "1." to 1.0.
      if (!hadDot && ch == '.') {
        offset++;
        builder.append(ch);
        if (offset >= totalLength) {
          break;
        }
        ch = value.charAt(offset);
        hadDot = true;
      }
      else if (!hadExp && (ch == 'e' || ch == 'E')) {
        if (++offset >= totalLength) {
          String s = builder.toString();
          return new NumberParseResult(Double.parseDouble(s));
        }
        ch = value.charAt(offset);
        // Setting hadDot blocks a dot inside the exponent.
        hadDot = true;
        hadExp = true;
        Character signChar = null;
        if (ch == '+' || ch == '-') {
          offset++;
          signChar = ch;
          if (offset >= totalLength) {
            break;
          }
          ch = value.charAt(offset);
        }
        // An exponent needs at least one digit after the e and optional sign; otherwise the
        // mantissa alone is used, e.g. "2ex" gives 2.0.
        if (!Character.isDigit(ch)) {
          String s = builder.toString();
          return new NumberParseResult(Double.parseDouble(s));
        }
        builder.append("e");
        if (signChar != null) {
          builder.append(signChar);
        }
      }
    }
    String s = builder.toString();
    return new NumberParseResult(Double.parseDouble(s));
  }

  public static boolean isNumericValueStart(@NotNull String value, boolean allowPlus) {
    return isNumericValueStart(value, allowPlus, 0);
  }

  /**
   * True when the char at offset, after an optional sign, is a digit, or is a dot followed by a
   * digit. For example "-.5" is true, while "-." and "." are false. A leading '+' counts only with
   * allowPlus.
   */
  public static boolean isNumericValueStart(@NotNull String value, boolean allowPlus, int offset) {
    int length = value.length();
    if (length <= offset) {
      return false;
    }
    int shift = offset;
    char ch0 = value.charAt(shift);
    if (ch0 == '-' || allowPlus && ch0 == '+') {
      if (length < shift + 2) {
        return false;
      }
      ch0 = value.charAt(shift + 1);
      shift++;
    }
    if (Character.isDigit(ch0)) {
      return true;
    }
    if (length <= shift + 1) {
      return false;
    }
    char ch1 = value.charAt(shift + 1);
    if (ch0 == '.' && Character.isDigit(ch1)) {
      return true;
    }
    return false;
  }

  /**
   * Rejects any text with a dot. Unless allowE is set it also rejects e/E, which only hex literals
   * may contain as digits. It then checks for either prefix spelling.
   */
  private static boolean numberMatchesByPrefix(String text, String prefix1, String prefix2, boolean allowE) {
    if (StringUtil.containsChar(text, '.')) return false;
    if (!allowE && (StringUtil.containsChar(text, 'e') || StringUtil.containsChar(text, 'E'))) return false;
    return StringUtil.startsWith(text, prefix1) || StringUtil.startsWith(text, prefix2);
  }

  /**
   * Carries the parsed number as a double, including integers parsed from binary, octal and hex
   * literals.
   */
  public static class NumberParseResult {
    private final double value;

    public NumberParseResult(double value) {
      this.value = value;
    }

    public double getValue() {
      return value;
    }
  }
}
