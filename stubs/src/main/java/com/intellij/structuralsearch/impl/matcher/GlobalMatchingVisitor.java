// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher;

import com.intellij.psi.PsiElement;

/**
 * Matches pattern elements against code elements with the handlers of the compiled pattern.
 */
public class GlobalMatchingVisitor {
  private final MatchContext myContext;

  public GlobalMatchingVisitor(MatchContext context) {
    myContext = context;
  }

  public boolean match(PsiElement patternElement, PsiElement matchedElement) {
    if (patternElement == null || matchedElement == null) {
      return patternElement == matchedElement;
    }
    return myContext.getPattern().getHandler(patternElement).match(patternElement, matchedElement, myContext);
  }
}
