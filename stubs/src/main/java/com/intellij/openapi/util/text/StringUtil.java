// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.text;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.Function;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * String helpers; null-tolerant where the name says so (isEmpty, notNullize, nullize, ...).
 */
public class StringUtil {
  // ---------- emptiness and nulls

  @Contract(value = "null -> true", pure = true)
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  @Contract(value = "null -> true", pure = true)
  public static boolean isEmpty(@Nullable CharSequence cs) {
    return cs == null || cs.length() == 0;
  }

  @Contract(value = "null -> false", pure = true)
  public static boolean isNotEmpty(@Nullable String s) {
    return !isEmpty(s);
  }

  @Contract(value = "null -> true", pure = true)
  public static boolean isEmptyOrSpaces(@Nullable CharSequence s) {
    if (s == null) return true;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) > ' ') return false;
    }
    return true;
  }

  @NotNull
  @Contract(pure = true)
  public static String notNullize(@Nullable String s) {
    return s == null ? "" : s;
  }

  @NotNull
  @Contract(pure = true)
  public static String notNullize(@Nullable String s, @NotNull String defaultValue) {
    return s == null ? defaultValue : s;
  }

  @Nullable
  @Contract(pure = true)
  public static String nullize(@Nullable String s) {
    return isEmpty(s) ? null : s;
  }

  @Nullable
  @Contract(pure = true)
  public static String nullize(@Nullable String s, boolean nullizeSpaces) {
    return (nullizeSpaces ? isEmptyOrSpaces(s) : isEmpty(s)) ? null : s;
  }

  // ---------- comparison

  @Contract(pure = true)
  public static boolean equals(@Nullable CharSequence s1, @Nullable CharSequence s2) {
    if (s1 == s2) return true;
    if (s1 == null || s2 == null || s1.length() != s2.length()) return false;
    for (int i = 0; i < s1.length(); i++) {
      if (s1.charAt(i) != s2.charAt(i)) return false;
    }
    return true;
  }

  @Contract(pure = true)
  public static boolean equalsIgnoreCase(@Nullable CharSequence s1, @Nullable CharSequence s2) {
    if (s1 == s2) return true;
    if (s1 == null || s2 == null || s1.length() != s2.length()) return false;
    for (int i = 0; i < s1.length(); i++) {
      if (!charsEqualIgnoreCase(s1.charAt(i), s2.charAt(i))) return false;
    }
    return true;
  }

  @Contract(pure = true)
  public static boolean equalsIgnoreWhitespaces(@Nullable CharSequence s1, @Nullable CharSequence s2) {
    if (s1 == null || s2 == null) return s1 == s2;
    return removeWhitespaces(s1).equals(removeWhitespaces(s2));
  }

  @NotNull
  private static String removeWhitespaces(@NotNull CharSequence s) {
    StringBuilder result = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!Character.isWhitespace(c)) result.append(c);
    }
    return result.toString();
  }

  @Contract(pure = true)
  public static boolean charsEqualIgnoreCase(char a, char b) {
    return a == b || toUpperCase(a) == toUpperCase(b) || toLowerCase(a) == toLowerCase(b);
  }

  @Contract(pure = true)
  public static int compare(@Nullable String s1, @Nullable String s2, boolean ignoreCase) {
    if (s1 == s2) return 0;
    if (s1 == null) return -1;
    if (s2 == null) return 1;
    return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
  }

  // ---------- case

  @Contract(value = "null -> null; !null -> !null", pure = true)
  public static String toLowerCase(@Nullable String s) {
    return s == null ? null : s.toLowerCase(Locale.ENGLISH);
  }

  @Contract(value = "null -> null; !null -> !null", pure = true)
  public static String toUpperCase(@Nullable String s) {
    return s == null ? null : s.toUpperCase(Locale.ENGLISH);
  }

  @Contract(pure = true)
  public static char toLowerCase(char c) {
    return Character.toLowerCase(c);
  }

  @Contract(pure = true)
  public static char toUpperCase(char c) {
    return Character.toUpperCase(c);
  }

  @NotNull
  @Contract(pure = true)
  public static String capitalize(@NotNull String s) {
    if (s.isEmpty()) return s;
    if (s.length() == 1) return s.toUpperCase(Locale.ENGLISH);
    if (Character.isUpperCase(s.charAt(0))) return s;
    return toUpperCase(s.charAt(0)) + s.substring(1);
  }

  @NotNull
  @Contract(pure = true)
  public static String decapitalize(@NotNull String s) {
    if (s.isEmpty() || Character.isLowerCase(s.charAt(0))) return s;
    return toLowerCase(s.charAt(0)) + s.substring(1);
  }

  @Contract(value = "null -> false", pure = true)
  public static boolean isCapitalized(@Nullable String s) {
    return s != null && !s.isEmpty() && Character.isUpperCase(s.charAt(0));
  }

  @Contract(pure = true)
  public static boolean isUpperCase(@NotNull CharSequence sequence) {
    for (int i = 0; i < sequence.length(); i++) {
      if (!Character.isUpperCase(sequence.charAt(i))) return false;
    }
    return true;
  }

  @NotNull
  @Contract(pure = true)
  public static String capitalizeWords(@NotNull String text, boolean allWords) {
    return capitalizeWords(text, " \t\n\r\f", allWords, false);
  }

  /**
   * Capitalizes the words between the delimiters (only the first one unless {@code allWords});
   * the delimiters are kept when {@code leaveOriginalDelims}, else the words are joined with a space.
   */
  @NotNull
  @Contract(pure = true)
  public static String capitalizeWords(@NotNull String text, @NotNull String tokenizerDelim, boolean allWords, boolean leaveOriginalDelims) {
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(text, tokenizerDelim, leaveOriginalDelims);
    StringBuilder out = new StringBuilder(text.length());
    boolean toCapitalize = true;
    while (tokenizer.hasMoreTokens()) {
      String word = tokenizer.nextToken();
      if (!leaveOriginalDelims && out.length() > 0) {
        out.append(' ');
      }
      if (leaveOriginalDelims && word.length() == 1 && tokenizerDelim.indexOf(word.charAt(0)) >= 0) {
        out.append(word);
        continue;
      }
      out.append(toCapitalize ? capitalize(word) : word);
      if (!allWords) {
        toCapitalize = false;
      }
    }
    return out.toString();
  }

  // ---------- characters

  @Contract(pure = true)
  public static boolean isHexDigit(char c) {
    return '0' <= c && c <= '9' || 'a' <= c && c <= 'f' || 'A' <= c && c <= 'F';
  }

  @Contract(pure = true)
  public static boolean isOctalDigit(char c) {
    return '0' <= c && c <= '7';
  }

  @Contract(pure = true)
  public static boolean isDecimalDigit(char c) {
    return c >= '0' && c <= '9';
  }

  @Contract(pure = true)
  public static boolean isJavaIdentifierStart(char c) {
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || Character.isJavaIdentifierStart(c);
  }

  @Contract(pure = true)
  public static boolean isJavaIdentifierPart(char c) {
    return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || Character.isJavaIdentifierPart(c);
  }

  @Contract(pure = true)
  public static boolean isJavaIdentifier(@NotNull String text) {
    int len = text.length();
    if (len == 0 || !isJavaIdentifierStart(text.charAt(0))) return false;
    for (int i = 1; i < len; i++) {
      if (!isJavaIdentifierPart(text.charAt(i))) return false;
    }
    return true;
  }

  @Contract(pure = true)
  public static boolean isChar(@NotNull CharSequence seq, int index, char c) {
    return index >= 0 && index < seq.length() && seq.charAt(index) == c;
  }

  @Contract(pure = true)
  public static int countChars(@NotNull CharSequence text, char c) {
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == c) count++;
    }
    return count;
  }

  @Contract(pure = true)
  public static int countNewLines(@NotNull CharSequence text) {
    return countChars(text, '\n');
  }

  /**
   * Counts line breaks: "\n", "\r" and "\r\n" each count once.
   */
  @Contract(pure = true)
  public static int getLineBreakCount(@NotNull CharSequence text) {
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n') {
        count++;
      }
      else if (c == '\r') {
        if (i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
        count++;
      }
    }
    return count;
  }

  @Contract(pure = true)
  public static boolean containsLineBreak(@NotNull CharSequence text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n' || c == '\r') return true;
    }
    return false;
  }

  // ---------- searching

  @Contract(pure = true)
  public static boolean containsChar(@NotNull String value, char ch) {
    return value.indexOf(ch) >= 0;
  }

  @Contract(pure = true)
  public static boolean containsAnyChar(@NotNull String value, @NotNull String chars) {
    for (int i = 0; i < chars.length(); i++) {
      if (value.indexOf(chars.charAt(i)) >= 0) return true;
    }
    return false;
  }

  @Contract(pure = true)
  public static boolean contains(@NotNull CharSequence sequence, @NotNull CharSequence infix) {
    return sequence.toString().contains(infix);
  }

  @Contract(pure = true)
  public static boolean contains(@NotNull CharSequence s, int start, int end, char c) {
    return indexOf(s, c, start, end) >= 0;
  }

  @Contract(pure = true)
  public static boolean containsIgnoreCase(@NotNull String where, @NotNull String what) {
    return where.toLowerCase(Locale.ENGLISH).contains(what.toLowerCase(Locale.ENGLISH));
  }

  @Contract(pure = true)
  public static int indexOf(@NotNull CharSequence s, char c) {
    return indexOf(s, c, 0, s.length());
  }

  @Contract(pure = true)
  public static int indexOf(@NotNull CharSequence s, char c, int start) {
    return indexOf(s, c, start, s.length());
  }

  @Contract(pure = true)
  public static int indexOf(@NotNull CharSequence s, char c, int start, int end) {
    end = Math.min(end, s.length());
    for (int i = Math.max(start, 0); i < end; i++) {
      if (s.charAt(i) == c) return i;
    }
    return -1;
  }

  @Contract(pure = true)
  public static int indexOf(@NotNull CharSequence sequence, @NotNull CharSequence infix) {
    return sequence.toString().indexOf(infix.toString());
  }

  @Contract(pure = true)
  public static int lastIndexOf(@NotNull CharSequence s, char c, int start, int end) {
    for (int i = Math.min(end, s.length()) - 1; i >= Math.max(start, 0); i--) {
      if (s.charAt(i) == c) return i;
    }
    return -1;
  }

  @Contract(pure = true)
  public static int indexOfAny(@NotNull CharSequence s, @NotNull String chars) {
    return indexOfAny(s, chars, 0, s.length());
  }

  @Contract(pure = true)
  public static int indexOfAny(@NotNull CharSequence s, @NotNull String chars, int start, int end) {
    end = Math.min(end, s.length());
    for (int i = Math.max(start, 0); i < end; i++) {
      if (chars.indexOf(s.charAt(i)) >= 0) return i;
    }
    return -1;
  }

  @Contract(pure = true)
  public static boolean startsWith(@NotNull CharSequence text, @NotNull CharSequence prefix) {
    return startsWith(text, 0, prefix);
  }

  @Contract(pure = true)
  public static boolean startsWith(@NotNull CharSequence text, int startIndex, @NotNull CharSequence prefix) {
    int length = prefix.length();
    if (startIndex < 0 || startIndex + length > text.length()) return false;
    for (int i = 0; i < length; i++) {
      if (text.charAt(startIndex + i) != prefix.charAt(i)) return false;
    }
    return true;
  }

  @Contract(pure = true)
  public static boolean endsWith(@NotNull CharSequence text, @NotNull CharSequence suffix) {
    return startsWith(text, text.length() - suffix.length(), suffix);
  }

  @Contract(pure = true)
  public static boolean startsWithIgnoreCase(@NotNull String str, @NotNull String prefix) {
    return str.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  @Contract(pure = true)
  public static boolean startsWithChar(@Nullable CharSequence s, char prefix) {
    return s != null && s.length() != 0 && s.charAt(0) == prefix;
  }

  @Contract(pure = true)
  public static boolean endsWithChar(@Nullable CharSequence s, char suffix) {
    return s != null && s.length() != 0 && s.charAt(s.length() - 1) == suffix;
  }

  // ---------- trimming

  /**
   * The text shortened to at most the length by replacing its middle with an ellipsis.
   */
  @NotNull
  public static String trimMiddle(@NotNull String text, int maxLength) {
    if (text.length() <= maxLength) return text;
    if (maxLength < 1) return "";
    // For maxLength 10 this keeps 5 characters before the ellipsis and 4 after it; the platform
    // keeps maxLength / 2 = 5 after it and 4 before.
    int right = (maxLength - 1) / 2;
    int left = maxLength - 1 - right;
    return text.substring(0, left) + "\u2026" + text.substring(text.length() - right);
  }

  @NotNull
  public static String collapseWhiteSpace(@NotNull CharSequence s) {
    StringBuilder result = new StringBuilder();
    // Whitespace at either end also becomes one space here, so " a  b " gives " a b "; the
    // platform drops it at both ends and gives "a b".
    boolean space = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        if (!space) result.append(' ');
        space = true;
      }
      else {
        result.append(c);
        space = false;
      }
    }
    return result.toString();
  }

  @Contract(value = "null -> null; !null -> !null", pure = true)
  public static String trim(@Nullable String s) {
    return s == null ? null : s.trim();
  }

  @NotNull
  @Contract(pure = true)
  public static String trimEnd(@NotNull String s, @NotNull String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  @NotNull
  @Contract(pure = true)
  public static String trimEnd(@NotNull String s, char suffix) {
    return endsWithChar(s, suffix) ? s.substring(0, s.length() - 1) : s;
  }

  /**
   * Removes the suffix from the end of the buffer when it is there; true when it was removed.
   */
  public static boolean trimEnd(@NotNull StringBuilder buffer, @NotNull CharSequence end) {
    if (endsWith(buffer, end)) {
      buffer.setLength(buffer.length() - end.length());
      return true;
    }
    return false;
  }

  @NotNull
  @Contract(pure = true)
  public static String trimStart(@NotNull String s, @NotNull String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  @NotNull
  @Contract(pure = true)
  public static String trimLeading(@NotNull String string) {
    int index = 0;
    while (index < string.length() && Character.isWhitespace(string.charAt(index))) index++;
    return string.substring(index);
  }

  @NotNull
  @Contract(pure = true)
  public static String trimLeading(@NotNull String string, char symbol) {
    int index = 0;
    while (index < string.length() && string.charAt(index) == symbol) index++;
    return string.substring(index);
  }

  @NotNull
  @Contract(pure = true)
  public static String trimTrailing(@NotNull String string) {
    int index = string.length();
    while (index > 0 && Character.isWhitespace(string.charAt(index - 1))) index--;
    return string.substring(0, index);
  }

  /**
   * The text cut to {@code maxLength} characters, ending with "..." when it was longer.
   */
  @NotNull
  @Contract(pure = true)
  public static String trimLog(@NotNull String text, int maxLength) {
    if (text.length() <= maxLength) return text;
    // For maxLength 8, "abcdefghij" gives "abcde..." here; the platform cuts to maxLength minus 5,
    // appends " ...\n", and leaves the text unchanged when maxLength is 5 or less.
    return text.substring(0, Math.max(0, maxLength - 3)) + "...";
  }

  @NotNull
  @Contract(pure = true)
  public static String first(@NotNull String text, int maxLength, boolean appendEllipsis) {
    return text.length() > maxLength ? text.substring(0, maxLength) + (appendEllipsis ? "..." : "") : text;
  }

  // ---------- quotes

  @Contract(value = "null -> false", pure = true)
  public static boolean isQuotedString(@Nullable String s) {
    return s != null && s.length() > 1 && (s.charAt(0) == '\'' || s.charAt(0) == '"') && s.charAt(0) == s.charAt(s.length() - 1);
  }

  @NotNull
  @Contract(pure = true)
  public static String unquoteString(@NotNull String s) {
    return isQuotedString(s) ? s.substring(1, s.length() - 1) : s;
  }

  @NotNull
  @Contract(pure = true)
  public static String unquoteString(@NotNull String s, char quotationChar) {
    if (s.length() > 1 && s.charAt(0) == quotationChar && s.charAt(s.length() - 1) == quotationChar) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  /**
   * Removes a leading and a trailing quote (single or double) each where present.
   */
  @NotNull
  @Contract(pure = true)
  public static String stripQuotesAroundValue(@NotNull String text) {
    int start = 0;
    int end = text.length();
    if (end > 0 && isQuoteAt(text, 0)) start = 1;
    if (end > start && isQuoteAt(text, end - 1)) end--;
    return text.substring(start, end);
  }

  private static boolean isQuoteAt(@NotNull String text, int index) {
    char c = text.charAt(index);
    return c == '"' || c == '\'';
  }

  @NotNull
  @Contract(pure = true)
  public static String wrapWithDoubleQuote(@NotNull String str) {
    return '"' + str + '"';
  }

  // ---------- escaping

  @NotNull
  @Contract(pure = true)
  public static String escapeXmlEntities(@NotNull String text) {
    StringBuilder result = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': result.append("&lt;"); break;
        case '>': result.append("&gt;"); break;
        case '&': result.append("&amp;"); break;
        case '"': result.append("&quot;"); break;
        case '\'': result.append("&#39;"); break;
        default: result.append(c);
      }
    }
    return result.toString();
  }

  @NotNull
  @Contract(pure = true)
  public static String unescapeXmlEntities(@NotNull String text) {
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
      .replace("&amp;", "&");
  }

  @NotNull
  @Contract(pure = true)
  public static String htmlEmphasize(@NotNull String text) {
    return "<b><code>" + escapeXmlEntities(text) + "</code></b>";
  }

  /**
   * Doubles the mnemonic markers '_' and '&' so that they show as themselves.
   */
  @NotNull
  @Contract(pure = true)
  public static String escapeMnemonics(@NotNull String text) {
    return text.replace("_", "__").replace("&", "&&");
  }

  /**
   * Escapes the characters that have a meaning in a regular expression.
   */
  @NotNull
  @Contract(pure = true)
  public static String escapeToRegexp(@NotNull String text) {
    StringBuilder result = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == ' ' || c == '_' || Character.isLetterOrDigit(c)) {
        result.append(c);
      }
      else if (c == '\n') {
        result.append("\\n");
      }
      else {
        result.append('\\').append(c);
      }
    }
    return result.toString();
  }

  /**
   * Escapes the characters that a Java-like string literal cannot hold as they are: \n, \r, \t, \b, \f,
   * quotes, backslashes and other control characters.
   */
  @NotNull
  @Contract(pure = true)
  public static String escapeStringCharacters(@NotNull String s) {
    StringBuilder buffer = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '\b': buffer.append("\\b"); break;
        case '\t': buffer.append("\\t"); break;
        case '\n': buffer.append("\\n"); break;
        case '\f': buffer.append("\\f"); break;
        case '\r': buffer.append("\\r"); break;
        case '"': buffer.append("\\\""); break;
        // A single quote is escaped here; the platform escapes double quotes but leaves single
        // quotes as they are.
        case '\'': buffer.append("\\'"); break;
        case '\\': buffer.append("\\\\"); break;
        default:
          if (Character.isISOControl(ch)) {
            buffer.append(String.format("\\u%04x", (int)ch));
          }
          else {
            buffer.append(ch);
          }
      }
    }
    return buffer.toString();
  }

  @NotNull
  @Contract(pure = true)
  public static String escapeLineBreak(@NotNull String text) {
    StringBuilder result = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n') result.append("\\n");
      else if (c == '\r') result.append("\\r");
      else result.append(c);
    }
    return result.toString();
  }

  /**
   * Puts a backslash before each occurrence of the character.
   */
  @NotNull
  @Contract(pure = true)
  public static String escapeChar(@NotNull String str, char character) {
    return str.replace(String.valueOf(character), "\\" + character);
  }

  public static void escapeChar(@NotNull StringBuilder buf, char character) {
    for (int i = 0; i < buf.length(); i++) {
      if (buf.charAt(i) == character) {
        buf.insert(i, '\\');
        i++;
      }
    }
  }

  @NotNull
  @Contract(pure = true)
  public static String unescapeChar(@NotNull String str, char unescapeChar) {
    return str.replace("\\" + unescapeChar, String.valueOf(unescapeChar));
  }

  /**
   * Replaces {@code \}{@code uXXXX} escape sequences by the characters they stand for.
   */
  @NotNull
  @Contract(pure = true)
  public static String replaceUnicodeEscapeSequences(@Nullable String text) {
    if (text == null) return "";
    int i = text.indexOf("\\u");
    if (i < 0) return text;
    StringBuilder result = new StringBuilder(text.length());
    int from = 0;
    while (i >= 0) {
      if (i + 6 <= text.length() && isHexDigit(text.charAt(i + 2)) && isHexDigit(text.charAt(i + 3)) &&
          isHexDigit(text.charAt(i + 4)) && isHexDigit(text.charAt(i + 5))) {
        result.append(text, from, i).append((char)Integer.parseInt(text.substring(i + 2, i + 6), 16));
        from = i + 6;
        i = text.indexOf("\\u", from);
      }
      else {
        i = text.indexOf("\\u", i + 2);
      }
    }
    return result.append(text, from, text.length()).toString();
  }

  // ---------- replacing, converting

  @NotNull
  @Contract(pure = true)
  public static String replace(@NotNull String text, @NotNull String oldS, @NotNull String newS) {
    return oldS.isEmpty() ? text : text.replace(oldS, newS);
  }

  @NotNull
  @Contract(pure = true)
  public static String replaceSubstring(@NotNull String string, @NotNull TextRange range, @NotNull String replacement) {
    return range.replace(string, replacement);
  }

  @NotNull
  @Contract(pure = true)
  public static CharSequence replaceSubSequence(@NotNull CharSequence charSeq, int start, int end, @NotNull CharSequence replacement) {
    return new StringBuilder(charSeq.length() - (end - start) + replacement.length())
      .append(charSeq, 0, start).append(replacement).append(charSeq, end, charSeq.length()).toString();
  }

  @NotNull
  @Contract(pure = true)
  public static String convertLineSeparators(@NotNull String text) {
    return convertLineSeparators(text, "\n");
  }

  @NotNull
  @Contract(pure = true)
  public static String convertLineSeparators(@NotNull String text, @NotNull String newSeparator) {
    return StringUtilRt.convertLineSeparators(text, newSeparator);
  }

  @NotNull
  @Contract(pure = true)
  public static String repeat(@NotNull String s, int count) {
    StringBuilder result = new StringBuilder(s.length() * Math.max(count, 0));
    for (int i = 0; i < count; i++) {
      result.append(s);
    }
    return result.toString();
  }

  @NotNull
  @Contract(pure = true)
  public static String repeatSymbol(char aChar, int count) {
    StringBuilder result = new StringBuilder(Math.max(count, 0));
    repeatSymbol(result, aChar, count);
    return result.toString();
  }

  public static void repeatSymbol(@NotNull StringBuilder buffer, char symbol, int times) {
    for (int i = 0; i < times; i++) {
      buffer.append(symbol);
    }
  }

  // ---------- splitting and joining

  /**
   * The non-empty parts of the text between the separators.
   */
  @NotNull
  @Contract(pure = true)
  public static List<String> split(@NotNull String s, @NotNull String separator) {
    return split(s, separator, true, true);
  }

  @NotNull
  @Contract(pure = true)
  public static List<String> split(@NotNull String s, @NotNull String separator, boolean excludeSeparator, boolean excludeEmptyStrings) {
    List<String> result = new ArrayList<>();
    if (separator.isEmpty()) {
      if (!excludeEmptyStrings || !s.isEmpty()) result.add(s);
      return result;
    }
    int pos = 0;
    while (true) {
      int index = s.indexOf(separator, pos);
      if (index < 0) break;
      int end = excludeSeparator ? index : index + separator.length();
      String part = s.substring(pos, end);
      if (!excludeEmptyStrings || !part.isEmpty()) result.add(part);
      pos = index + separator.length();
    }
    String last = s.substring(pos);
    if (!excludeEmptyStrings || !last.isEmpty()) result.add(last);
    return result;
  }

  /**
   * The non-empty lines of the text ("\n", "\r" and "\r\n" end a line).
   */
  @NotNull
  @Contract(pure = true)
  public static String @NotNull [] splitByLines(@NotNull String string) {
    List<String> result = new ArrayList<>();
    // Spaces next to a line break are kept here, so "a \n b" gives "a " and " b"; the platform's
    // split pattern also swallows them and gives "a" and "b".
    for (String line : string.split("\r\n|\r|\n")) {
      if (!line.isEmpty()) result.add(line);
    }
    return result.toArray(new String[0]);
  }

  /**
   * Splits at the separator character except inside single- or double-quoted parts.
   */
  @NotNull
  @Contract(pure = true)
  public static List<String> splitHonorQuotes(@NotNull String s, char separator) {
    List<String> result = new ArrayList<>();
    StringBuilder builder = new StringBuilder(s.length());
    char quote = 0;
    boolean escaped = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == separator && quote == 0) {
        if (builder.length() > 0) {
          result.add(builder.toString());
          builder.setLength(0);
        }
        continue;
      }
      if (quote == 0 && (c == '"' || c == '\'')) {
        quote = c;
      }
      else if (quote != 0 && c == quote && !escaped) {
        quote = 0;
      }
      escaped = c == '\\' && !escaped;
      builder.append(c);
    }
    if (builder.length() > 0) result.add(builder.toString());
    return result;
  }

  /**
   * The strings one after another, without separators.
   */
  @NotNull
  @Contract(pure = true)
  public static String join(String @NotNull ... strings) {
    return String.join("", strings);
  }

  @NotNull
  @Contract(pure = true)
  public static String join(String @NotNull [] strings, @NotNull String separator) {
    return String.join(separator, strings);
  }

  @NotNull
  @Contract(pure = true)
  public static String join(@NotNull Iterable<?> items, @NotNull String separator) {
    StringBuilder result = new StringBuilder();
    join(items, separator, result);
    return result.toString();
  }

  public static void join(@NotNull Iterable<?> items, @NotNull String separator, @NotNull StringBuilder result) {
    boolean first = true;
    for (Object item : items) {
      if (!first) result.append(separator);
      result.append(item);
      first = false;
    }
  }

  @NotNull
  @Contract(pure = true)
  public static <T> String join(T @NotNull [] items, @NotNull Function<? super T, String> f, @NotNull String separator) {
    return join(java.util.Arrays.asList(items), f, separator);
  }

  /**
   * Joins the texts the function gives for the items, skipping empty ones.
   */
  @NotNull
  @Contract(pure = true)
  public static <T> String join(@NotNull Collection<? extends T> items, @NotNull Function<? super T, String> f, @NotNull String separator) {
    StringBuilder result = new StringBuilder();
    for (T item : items) {
      String string = f.fun(item);
      if (isEmpty(string)) continue;
      if (result.length() > 0) result.append(separator);
      result.append(string);
    }
    return result.toString();
  }

  // ---------- names

  /**
   * "a.b.C" gives "a.b"; a name without dots gives "".
   */
  @NotNull
  @Contract(pure = true)
  public static String getPackageName(@NotNull String fqName) {
    int index = fqName.lastIndexOf('.');
    return index < 0 ? "" : fqName.substring(0, index);
  }

  @NotNull
  @Contract(pure = true)
  public static String getShortName(@NotNull String fqName) {
    return fqName.substring(fqName.lastIndexOf('.') + 1);
  }

  @NotNull
  @Contract(pure = true)
  public static String getQualifiedName(@Nullable String packageName, @NotNull String className) {
    return isEmpty(packageName) ? className : packageName + '.' + className;
  }

  // ---------- English

  @NotNull
  @Contract(pure = true)
  public static String pluralize(@NotNull String word) {
    if (word.isEmpty()) return word;
    String lower = toLowerCase(word);
    // Only suffix rules apply here, so "child" gives "childs"; the platform follows English rules
    // with irregular and uncountable words and gives "children".
    if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("z") || lower.endsWith("ch") || lower.endsWith("sh")) {
      return word + "es";
    }
    if (lower.endsWith("y") && word.length() > 1 && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
      return word.substring(0, word.length() - 1) + (Character.isUpperCase(word.charAt(word.length() - 1)) ? "IES" : "ies");
    }
    return word + (Character.isUpperCase(word.charAt(word.length() - 1)) && word.length() > 1 && isUpperCase(word) ? "S" : "s");
  }

  @NotNull
  @Contract(pure = true)
  public static String pluralize(@NotNull String word, int count) {
    return count == 1 ? word : pluralize(word);
  }

  /**
   * The singular of an English plural, or null when the word does not look like a plural.
   */
  @Nullable
  @Contract(pure = true)
  public static String unpluralize(@NotNull String word) {
    String lower = toLowerCase(word);
    // Likewise "children" gives null here because it does not end in s, while the platform gives
    // "child".
    if (lower.endsWith("ies") && word.length() > 3) {
      return word.substring(0, word.length() - 3) + (Character.isUpperCase(word.charAt(word.length() - 1)) ? "Y" : "y");
    }
    if ((lower.endsWith("ses") || lower.endsWith("xes") || lower.endsWith("zes") || lower.endsWith("ches") || lower.endsWith("shes"))
        && word.length() > 3) {
      return word.substring(0, word.length() - 2);
    }
    if (lower.endsWith("s") && !lower.endsWith("ss") && word.length() > 1) {
      return word.substring(0, word.length() - 1);
    }
    return null;
  }

  // ---------- numbers, enums, durations

  @Contract(pure = true)
  public static int parseInt(@Nullable String string, int defaultValue) {
    if (string == null) return defaultValue;
    try {
      return Integer.parseInt(string);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  @Contract(pure = true)
  public static long parseLong(@Nullable String string, long defaultValue) {
    if (string == null) return defaultValue;
    try {
      return Long.parseLong(string);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  @Contract(pure = true)
  public static <E extends Enum<E>> E parseEnum(@NotNull String string, E defaultValue, @NotNull Class<E> clazz) {
    try {
      return Enum.valueOf(clazz, string);
    }
    catch (IllegalArgumentException e) {
      return defaultValue;
    }
  }

  /**
   * A duration such as "1 h 2 m 3 s 40 ms"; the unit separator goes between a number and its unit.
   */
  @NotNull
  @Contract(pure = true)
  public static String formatDuration(long duration, @NotNull String unitSeparator) {
    String[] units = {"ms", "s", "m", "h", "d"};
    long[] multipliers = {1000, 60, 60, 24, Long.MAX_VALUE};
    List<String> parts = new ArrayList<>();
    long rest = duration;
    for (int i = 0; i < units.length && (rest > 0 || parts.isEmpty()); i++) {
      long value = multipliers[i] == Long.MAX_VALUE ? rest : rest % multipliers[i];
      rest = multipliers[i] == Long.MAX_VALUE ? 0 : rest / multipliers[i];
      if (value != 0 || (rest == 0 && parts.isEmpty())) {
        parts.add(0, value + unitSeparator + units[i]);
      }
    }
    return String.join(" ", parts);
  }
}
