// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference lookups shared by elements.
 */
public final class SharedPsiElementImplUtil {
  private SharedPsiElementImplUtil() {
  }

  /** The reference, of the element at the offset or one of its parents up to thisElement, that covers the offset. */
  @Nullable
  public static PsiReference findReferenceAt(@NotNull PsiElement thisElement, int offset) {
    PsiElement element = thisElement.findElementAt(offset);
    if (element == null) return null;
    TextRange thisRange = thisElement.getTextRange();
    int absoluteOffset = thisRange == null ? offset : thisRange.getStartOffset() + offset;
    while (element != null) {
      TextRange range = element.getTextRange();
      if (range != null) {
        for (PsiReference reference : element.getReferences()) {
          TextRange inElement = reference.getRangeInElement();
          if (inElement.getStartOffset() + range.getStartOffset() <= absoluteOffset &&
              absoluteOffset <= inElement.getEndOffset() + range.getStartOffset()) {
            return reference;
          }
        }
      }
      if (element == thisElement) break;
      element = element.getParent();
    }
    return null;
  }

  /** The references that the registered providers give for the element; none here. */
  @NotNull
  public static PsiReference[] getReferences(@NotNull PsiElement element) {
    return PsiReference.EMPTY_ARRAY;
  }
}
