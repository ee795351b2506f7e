// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.surroundWith;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Registered per language: finds the elements that a selection covers and names the surrounders
 * offered for them.
 */
public interface SurroundDescriptor {
  @NotNull
  PsiElement[] getElementsToSurround(PsiFile file, int startOffset, int endOffset);

  @NotNull
  Surrounder[] getSurrounders();

  boolean isExclusive();
}
