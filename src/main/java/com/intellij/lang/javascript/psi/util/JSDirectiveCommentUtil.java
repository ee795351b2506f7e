package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.PsiComment;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Directive comments are block comments that configure tools, such as global a, b:false (the
 * names of global variables) or the settings of linters: jshint, jslint, eslint, exported.
 */
public final class JSDirectiveCommentUtil {
  private static final String[] DIRECTIVES = {"global", "globals", "jshint", "jslint", "eslint", "exported"};
  private static final String GLOBAL_DIRECTIVE = "global";

  private JSDirectiveCommentUtil() {
  }

  /**
   * Only block comments (not line or doc comments) may be directives.
   */
  public static boolean isDirectiveCommentTokenType(@Nullable IElementType type) {
    return type == JSTokenTypes.C_STYLE_COMMENT;
  }

  public static boolean isDirectiveCommentTokenType(@NotNull PsiComment comment) {
    return isDirectiveCommentTokenType(comment.getTokenType());
  }

  /**
   * Whether the block comment text is a directive: a known directive word right after the comment
   * start (spaces allowed before it) and a space or the end after it.
   */
  public static boolean isDirectiveComment(@NotNull CharSequence commentText) {
    // A directive's body starts at index 2 or later, so any positive index means a match, and -1
    // means none.
    return getDirectiveBodyStartIndex(commentText) > 0;
  }

  /**
   * The index in the comment text where the names of a global directive start, -1 when the comment
   * is not a global directive.
   */
  public static int getGlobalDirectiveBodyStartIndex(@NotNull CharSequence commentText) {
    int wordStart = skipSpaces(commentText, 2);
    if (!startsWith(commentText, "/*") || !startsWith(commentText, wordStart, GLOBAL_DIRECTIVE)) return -1;
    int wordEnd = wordStart + GLOBAL_DIRECTIVE.length();
    // The optional 's' also accepts "globals".
    if (wordEnd < commentText.length() && commentText.charAt(wordEnd) == 's') wordEnd++;
    if (wordEnd < commentText.length() && !Character.isWhitespace(commentText.charAt(wordEnd))) return -1;
    return skipSpaces(commentText, wordEnd);
  }

  private static int getDirectiveBodyStartIndex(@NotNull CharSequence commentText) {
    if (!startsWith(commentText, "/*")) return -1;
    int wordStart = skipSpaces(commentText, 2);
    for (String directive : DIRECTIVES) {
      if (!startsWith(commentText, wordStart, directive)) continue;
      int wordEnd = wordStart + directive.length();
      if (wordEnd == commentText.length() || Character.isWhitespace(commentText.charAt(wordEnd)) ||
          startsWith(commentText, wordEnd, "*/")) {
        return skipSpaces(commentText, wordEnd);
      }
    }
    return -1;
  }

  private static int skipSpaces(@NotNull CharSequence text, int index) {
    while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++;
    return index;
  }

  private static boolean startsWith(@NotNull CharSequence text, @NotNull String prefix) {
    return startsWith(text, 0, prefix);
  }

  private static boolean startsWith(@NotNull CharSequence text, int offset, @NotNull String prefix) {
    // An offset or prefix that runs past the end gives false instead of an exception.
    if (offset + prefix.length() > text.length()) return false;
    for (int i = 0; i < prefix.length(); i++) {
      if (text.charAt(offset + i) != prefix.charAt(i)) return false;
    }
    return true;
  }
}
