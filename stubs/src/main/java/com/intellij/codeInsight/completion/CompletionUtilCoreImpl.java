// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completion runs on a copy of the file; these helpers find the element of the original file that an element of the
 * copy stands for.
 */
public final class CompletionUtilCoreImpl {
  private CompletionUtilCoreImpl() {
  }

  @Nullable
  public static <T extends PsiElement> T getOriginalElement(@NotNull T psi) {
    return getOriginalElement(psi, psi.getContainingFile());
  }

  /**
   * The element itself when its file is not a copy; otherwise the element of the same class over the same range in the
   * original file, or null when there is none.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T getOriginalElement(@NotNull T psi, @Nullable PsiFile containingFile) {
    if (containingFile == null) {
      return psi;
    }
    PsiFile originalFile = containingFile.getOriginalFile();
    if (originalFile == null || originalFile == containingFile) {
      return psi;
    }
    if (psi == containingFile) {
      return (T)originalFile;
    }
    TextRange range = psi.getTextRange();
    if (range == null) {
      return null;
    }
    return (T)PsiTreeUtil.findElementOfClassAtRange(originalFile, range.getStartOffset(), range.getEndOffset(), psi.getClass());
  }
}
