// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usageView;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a refactoring's usages are shown: the elements it works on and the texts of the view.
 */
public interface UsageViewDescriptor {
  PsiElement @NotNull [] getElements();

  String getProcessedElementsHeader();

  @NotNull
  String getCodeReferencesText(int usagesCount, int filesCount);

  @Nullable
  default String getCommentReferencesText(int usagesCount, int filesCount) {
    return null;
  }
}
