// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for contributors.
 */
public final class CompletionUtil {
  private CompletionUtil() {
  }

  @Nullable
  public static <T extends PsiElement> T getOriginalElement(@NotNull T psi) {
    return CompletionUtilCoreImpl.getOriginalElement(psi);
  }

  /**
   * The element of the original file, or the element itself when there is none.
   */
  @NotNull
  public static <T extends PsiElement> T getOriginalOrSelf(@NotNull T psi) {
    T original = getOriginalElement(psi);
    return original != null ? original : psi;
  }
}
