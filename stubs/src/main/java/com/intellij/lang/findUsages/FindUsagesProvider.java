// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.findUsages;

import com.intellij.lang.cacheBuilder.WordsScanner;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells find usages about a language ({@code lang.findUsagesProvider}): how the words of its files are indexed,
 * which elements usages can be searched for, and how an element is named to the user.
 */
public interface FindUsagesProvider {
  @Nullable
  default WordsScanner getWordsScanner() {
    return null;
  }

  boolean canFindUsagesFor(@NotNull PsiElement psiElement);

  /**
   * The kind of the element, e.g. "function".
   */
  @NotNull
  String getType(@NotNull PsiElement element);

  @NotNull
  String getDescriptiveName(@NotNull PsiElement element);
}
