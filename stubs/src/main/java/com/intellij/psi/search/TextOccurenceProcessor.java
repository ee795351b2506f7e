// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface TextOccurenceProcessor {
  boolean execute(@NotNull PsiElement element, int offsetInElement);
}
