// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for finding the elements of a range.
 */
public final class CollectHighlightsUtil {
  private CollectHighlightsUtil() {
  }

  /**
   * The smallest element of the file that holds the whole range [startOffset, endOffset).
   */
  @Nullable
  public static PsiElement findCommonParent(@NotNull PsiElement root, int startOffset, int endOffset) {
    if (startOffset == endOffset) {
      return null;
    }
    PsiElement left = findElementAt(root, startOffset);
    PsiElement right = findElementAt(root, endOffset - 1);
    if (left == null || right == null) {
      return null;
    }
    for (PsiElement parent = left; parent != null && parent != root.getParent(); parent = parent.getParent()) {
      TextRange range = parent.getTextRange();
      if (range != null && range.getStartOffset() <= startOffset && range.getEndOffset() >= endOffset) {
        return parent;
      }
    }
    return root;
  }

  @Nullable
  private static PsiElement findElementAt(@NotNull PsiElement root, int offset) {
    if (root instanceof PsiFile) {
      return ((PsiFile)root).findElementAt(offset);
    }
    TextRange range = root.getTextRange();
    return range == null ? null : root.findElementAt(offset - range.getStartOffset());
  }
}
