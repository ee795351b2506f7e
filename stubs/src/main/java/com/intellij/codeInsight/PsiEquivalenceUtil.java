// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Compares PSI trees by structure, ignoring whitespace and comments.
 */
public final class PsiEquivalenceUtil {
  private PsiEquivalenceUtil() {
  }

  public static boolean areElementsEquivalent(@NotNull PsiElement element1, @NotNull PsiElement element2) {
    return areElementsEquivalent(element1, element2, null, null);
  }

  /**
   * Two elements are equivalent when they are of the same kind, their children (without whitespace and comments) are
   * pairwise equivalent, leaves have the same text, and references resolve to the same (or comparator-equal) targets.
   */
  public static boolean areElementsEquivalent(@NotNull PsiElement element1,
                                              @NotNull PsiElement element2,
                                              @Nullable Comparator<? super PsiElement> resolvedElementsComparator,
                                              @Nullable Comparator<? super PsiElement> leafElementsComparator) {
    if (element1 == element2) {
      return true;
    }
    if (element1.getClass() != element2.getClass()) {
      return false;
    }
    List<PsiElement> children1 = getFilteredChildren(element1);
    List<PsiElement> children2 = getFilteredChildren(element2);
    if (children1.size() != children2.size()) {
      return false;
    }
    if (children1.isEmpty()) {
      return leafElementsComparator != null ? leafElementsComparator.compare(element1, element2) == 0
                                            : Objects.equals(element1.getText(), element2.getText());
    }
    for (int i = 0; i < children1.size(); i++) {
      if (!areElementsEquivalent(children1.get(i), children2.get(i), resolvedElementsComparator, leafElementsComparator)) {
        return false;
      }
    }
    PsiReference reference1 = element1.getReference();
    PsiReference reference2 = element2.getReference();
    if (reference1 != null && reference2 != null) {
      PsiElement resolved1 = reference1.resolve();
      PsiElement resolved2 = reference2.resolve();
      if (resolved1 != null && resolved2 != null) {
        return resolvedElementsComparator != null ? resolvedElementsComparator.compare(resolved1, resolved2) == 0
                                                  : resolved1.equals(resolved2);
      }
    }
    return true;
  }

  @NotNull
  private static List<PsiElement> getFilteredChildren(@NotNull PsiElement element) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!(child instanceof PsiWhiteSpace) && !(child instanceof PsiComment)) {
        result.add(child);
      }
    }
    return result;
  }
}
