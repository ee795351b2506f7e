// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usageView;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A descriptor for the given elements with plain texts.
 */
public class BaseUsageViewDescriptor implements UsageViewDescriptor {
  private final PsiElement[] myElements;

  public BaseUsageViewDescriptor(PsiElement @NotNull ... elements) {
    myElements = elements;
  }

  @Override
  public PsiElement @NotNull [] getElements() {
    return myElements;
  }

  @Override
  public String getProcessedElementsHeader() {
    return "Element to be refactored";
  }

  @NotNull
  @Override
  public String getCodeReferencesText(int usagesCount, int filesCount) {
    return "References to be changed " + UsageViewBundle.getReferencesString(usagesCount, filesCount);
  }
}
