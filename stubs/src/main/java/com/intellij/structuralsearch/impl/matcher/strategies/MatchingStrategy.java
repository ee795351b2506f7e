// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher.strategies;

import com.intellij.psi.PsiElement;

public interface MatchingStrategy {
  boolean continueMatching(PsiElement start);

  boolean shouldSkip(PsiElement element, PsiElement elementToMatchWith);
}
