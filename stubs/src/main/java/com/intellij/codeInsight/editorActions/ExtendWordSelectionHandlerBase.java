// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the ranges "extend selection" steps through for an element: by default the element, and the element
 * widened to whole lines.
 */
public abstract class ExtendWordSelectionHandlerBase {
  public abstract boolean canSelect(@NotNull PsiElement e);

  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    return expandToWholeLine(editorText, e.getTextRange());
  }

  /**
   * The range, and, when only whitespace stands between it and the line boundaries, the range widened to its whole lines
   * (with the line break after them).
   */
  @NotNull
  public static List<TextRange> expandToWholeLine(@NotNull CharSequence text, @NotNull TextRange range) {
    List<TextRange> result = new ArrayList<>();
    result.add(range);
    int start = range.getStartOffset();
    while (start > 0 && isBlank(text.charAt(start - 1))) {
      start--;
    }
    if (start > 0 && text.charAt(start - 1) != '\n') {
      return result;
    }
    int end = range.getEndOffset();
    while (end < text.length() && isBlank(text.charAt(end))) {
      end++;
    }
    if (end < text.length()) {
      if (text.charAt(end) != '\n') {
        return result;
      }
      end++;
    }
    TextRange wholeLines = new TextRange(start, end);
    if (!wholeLines.equals(range)) {
      result.add(wholeLines);
    }
    return result;
  }

  private static boolean isBlank(char c) {
    return c == ' ' || c == '\t' || c == '\r';
  }
}
