// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for problem descriptors.
 */
public final class ProblemDescriptorUtil {
  private ProblemDescriptorUtil() {
  }

  /**
   * The element's text under the range (in file offsets), cut to the element.
   */
  @NotNull
  public static String extractHighlightedText(@Nullable TextRange range, @NotNull PsiElement element) {
    String text = element.getText();
    if (text == null) {
      return "";
    }
    if (range == null) {
      return text;
    }
    TextRange elementRange = element.getTextRange();
    int shift = elementRange == null ? 0 : elementRange.getStartOffset();
    int start = Math.max(0, Math.min(text.length(), range.getStartOffset() - shift));
    int end = Math.max(start, Math.min(text.length(), range.getEndOffset() - shift));
    return text.substring(start, end);
  }
}
