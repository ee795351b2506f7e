// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher.handlers;

import com.intellij.dupLocator.util.NodeFilter;
import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.MatchContext;

/**
 * Decides whether a pattern element matches an element of the searched code.
 */
public abstract class MatchingHandler {
  protected NodeFilter filter;

  /**
   * Matches when the filter accepts the element and both are of the same kind.
   */
  public boolean match(PsiElement patternNode, PsiElement matchedNode, MatchContext context) {
    if (patternNode == null) {
      return matchedNode == null;
    }
    return canMatch(patternNode, matchedNode, context);
  }

  public boolean canMatch(PsiElement patternNode, PsiElement matchedNode, MatchContext context) {
    if (filter != null) {
      return filter.accepts(matchedNode);
    }
    return matchedNode != null && patternNode.getClass() == matchedNode.getClass();
  }

  public NodeFilter getFilter() {
    return filter;
  }

  public void setFilter(NodeFilter filter) {
    this.filter = filter;
  }
}
