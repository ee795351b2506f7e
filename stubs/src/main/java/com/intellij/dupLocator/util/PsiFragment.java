// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A run of sibling elements that may repeat elsewhere.
 */
public class PsiFragment {
  private final PsiElement[] myElements;

  public PsiFragment(@NotNull PsiElement[] elements) {
    myElements = elements;
  }

  @NotNull
  public PsiElement[] getElements() {
    return myElements;
  }
}
