// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A problem descriptor that keeps what it was made from.
 */
public class ProblemDescriptorBase implements ProblemDescriptor {
  /**
   * These are plain element references, unlike IntelliJ, which keeps smart pointers so that a
   * descriptor follows its elements through edits.
   */
  private final PsiElement myStartElement;
  private final PsiElement myEndElement;
  private final String myDescriptionTemplate;
  private final LocalQuickFix[] myFixes;
  private final ProblemHighlightType myHighlightType;
  private final boolean myAfterEndOfLine;
  private final TextRange myRangeInElement;
  private final boolean myOnTheFly;

  public ProblemDescriptorBase(@NotNull PsiElement startElement,
                               @NotNull PsiElement endElement,
                               @NotNull String descriptionTemplate,
                               LocalQuickFix @Nullable [] fixes,
                               @NotNull ProblemHighlightType highlightType,
                               boolean isAfterEndOfLine,
                               @Nullable TextRange rangeInElement,
                               boolean onTheFly) {
    myStartElement = startElement;
    myEndElement = endElement;
    myDescriptionTemplate = descriptionTemplate;
    myFixes = fixes == null || fixes.length == 0 ? null : fixes;
    myHighlightType = highlightType;
    myAfterEndOfLine = isAfterEndOfLine;
    myRangeInElement = rangeInElement;
    myOnTheFly = onTheFly;
  }

  /**
   * The start element when the problem covers one element, otherwise the closest element holding both ends.
   */
  @Override
  public PsiElement getPsiElement() {
    if (myStartElement == myEndElement) {
      return myStartElement;
    }
    for (PsiElement parent = myStartElement; parent != null; parent = parent.getParent()) {
      for (PsiElement end = myEndElement; end != null; end = end.getParent()) {
        if (end == parent) {
          return parent;
        }
      }
    }
    // When no common parent is found, this stub gives the start element, where IntelliJ's
    // findCommonParent gives null.
    return myStartElement;
  }

  @Override
  public PsiElement getStartElement() {
    return myStartElement;
  }

  @Override
  public PsiElement getEndElement() {
    return myEndElement;
  }

  @Override
  @Nullable
  public TextRange getTextRangeInElement() {
    return myRangeInElement;
  }

  @Override
  @NotNull
  public ProblemHighlightType getHighlightType() {
    return myHighlightType;
  }

  @Override
  public boolean isAfterEndOfLine() {
    return myAfterEndOfLine;
  }

  @Override
  @NotNull
  public String getDescriptionTemplate() {
    return myDescriptionTemplate;
  }

  @Override
  public LocalQuickFix @Nullable [] getFixes() {
    return myFixes;
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  @Override
  public String toString() {
    return myDescriptionTemplate;
  }
}
