// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Visits the elements of a file and produces highlighting for them.
 */
public interface HighlightVisitor {
  boolean suitableForFile(@NotNull PsiFile file);

  void visit(@NotNull PsiElement element);

  @NotNull
  HighlightVisitor clone();
}
