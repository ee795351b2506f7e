// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A problem found in a range of PSI elements.
 */
public interface ProblemDescriptor extends CommonProblemDescriptor {
  ProblemDescriptor[] EMPTY_ARRAY = new ProblemDescriptor[0];

  PsiElement getPsiElement();

  PsiElement getStartElement();

  PsiElement getEndElement();

  /**
   * The highlighted range inside {@link #getPsiElement()}; null means the whole element.
   */
  @Nullable
  TextRange getTextRangeInElement();

  @NotNull
  ProblemHighlightType getHighlightType();

  boolean isAfterEndOfLine();
}
