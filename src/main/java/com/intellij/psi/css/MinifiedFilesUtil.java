/*
 * Lexes at most the first 2048 characters of a text with the language's own lexer and judges from
 * three measures whether it looks minified: how many significant tokens appear, how long its lines
 * run, and what share of the checked characters is whitespace that could be dropped. The
 * four-argument overload takes the string literal tokens from the parser definition and hands over
 * to the five-argument one, which does all the counting.
 */
package com.intellij.psi.css;

import com.intellij.lang.ParserDefinition;
import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a file's text is minified: long lines, and hardly any whitespace that is not needed
 * between two tokens. Only the start of the text is looked at.
 */
public final class MinifiedFilesUtil {
  /**
   * Tokens starting at or past this offset are not lexed, and the ratios below are taken over at
   * most this many characters.
   */
  private static final int MAX_OFFSET_TO_CHECK = 2048;
  private static final int MIN_SIZE = 150;
  private static final int MIN_LINE_LENGTH = 200;
  /**
   * At most 1% of the checked characters may be unneeded whitespace, which is 20 of 2048.
   */
  private static final double MAX_UNNEEDED_OFFSET_PERCENTAGE = 0.01;
  private static final int MIN_COUNT_OF_TOKENS = 40;

  private MinifiedFilesUtil() {
  }

  public static boolean isMinified(@NotNull CharSequence fileContent,
                                   @NotNull ParserDefinition parserDefinition,
                                   @NotNull TokenSet noWSRequireBeforeTokenSet,
                                   @NotNull TokenSet noWSRequireAfterTokenSet) {
    return isMinified(fileContent, parserDefinition, noWSRequireBeforeTokenSet, noWSRequireAfterTokenSet, parserDefinition.getStringLiteralElements());
  }

  /**
   * Whitespace counts as not needed after a token of noWSRequireAfterTokenSet or before one of
   * noWSRequireBeforeTokenSet; comments and line breaks inside strings are left aside.
   */
  public static boolean isMinified(@NotNull CharSequence fileContent,
                                   @NotNull ParserDefinition parserDefinition,
                                   @NotNull TokenSet noWSRequireBeforeTokenSet,
                                   @NotNull TokenSet noWSRequireAfterTokenSet,
                                   @NotNull TokenSet stringLiterals) {
    // Texts under 150 characters are reported as not minified without lexing them.
    if (fileContent.length() < MIN_SIZE) return false;
    Lexer lexer = parserDefinition.createLexer(null);
    lexer.start(fileContent);

    TokenSet whitespaces = parserDefinition.getWhitespaceTokens();
    TokenSet comments = parserDefinition.getCommentTokens();
    int unneededWhitespaceCount = 0;
    int tokenCount = 0;
    // Counting starts at one line, so a text with no line break has lineCount 1 and the average
    // below never divides by zero.
    int lineCount = 1;
    int lastLineStart = 0;
    int longestLine = 0;
    IElementType previous = null;
    IElementType type;
    while ((type = lexer.getTokenType()) != null && lexer.getTokenStart() < MAX_OFFSET_TO_CHECK) {
      if (whitespaces.contains(type)) {
        CharSequence text = fileContent.subSequence(lexer.getTokenStart(), lexer.getTokenEnd());
        for (int i = 0; i < text.length(); i++) {
          if (text.charAt(i) == '\n') {
            lineCount++;
            // A line's length is measured up to its break: a break at offset 210 on a line
            // starting at 0 records 210.
            longestLine = Math.max(longestLine, lexer.getTokenStart() + i - lastLineStart);
            lastLineStart = lexer.getTokenStart() + i + 1;
          }
        }
        lexer.advance();
        // The token after the whitespace is read before deciding, because the whitespace counts as
        // unneeded when either neighbour may touch it, or when it stands at the very start or end
        // of the text.
        IElementType next = lexer.getTokenType();
        if (previous == null || noWSRequireAfterTokenSet.contains(previous) || next == null || noWSRequireBeforeTokenSet.contains(next)) {
          unneededWhitespaceCount += text.length();
        }
        // Whitespace never becomes previous, so the next decision still compares the real tokens
        // on both sides.
        continue;
      }
      // Comments and string literals are not counted as tokens, but they still become previous.
      if (!comments.contains(type) && !stringLiterals.contains(type)) {
        tokenCount++;
      }
      previous = type;
      lexer.advance();
    }
    int checkedLength = Math.min(fileContent.length(), MAX_OFFSET_TO_CHECK);
    // The last line runs to the checked length, so an unbroken 2048-character text gives
    // longestLine 2048.
    longestLine = Math.max(longestLine, checkedLength - lastLineStart);
    if (tokenCount < MIN_COUNT_OF_TOKENS) return false;
    // Lines count as long when they average 200 or more characters, or when any single line
    // reaches 1024; for example 2048 characters over 3 lines average 682.
    boolean longLines = checkedLength / lineCount >= MIN_LINE_LENGTH || longestLine >= MAX_OFFSET_TO_CHECK / 2;
    // For example, 15 unneeded whitespace characters in 2048 give about 0.0073, within the limit.
    return longLines && (double)unneededWhitespaceCount / checkedLength <= MAX_UNNEEDED_OFFSET_PERCENTAGE;
  }
}
