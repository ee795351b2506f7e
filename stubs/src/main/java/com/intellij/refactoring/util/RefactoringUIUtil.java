// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.util;

import com.intellij.psi.ElementDescriptionUtil;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class RefactoringUIUtil {
  private RefactoringUIUtil() {
  }

  /**
   * The element's description for refactoring messages, with its container when asked.
   */
  @NotNull
  public static String getDescription(@NotNull PsiElement element, boolean includeParent) {
    return ElementDescriptionUtil.getElementDescription(
      element, includeParent ? RefactoringDescriptionLocation.WITH_PARENT : RefactoringDescriptionLocation.WITHOUT_PARENT);
  }
}
