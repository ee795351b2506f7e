// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher.handlers;

import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.MatchContext;
import org.jetbrains.annotations.NotNull;

/**
 * Wraps the handler of a top-level pattern element.
 */
public final class TopLevelMatchingHandler extends MatchingHandler {
  private final MatchingHandler myDelegate;

  public TopLevelMatchingHandler(@NotNull MatchingHandler delegate) {
    myDelegate = delegate;
    setFilter(delegate.getFilter());
  }

  @NotNull
  public MatchingHandler getDelegate() {
    return myDelegate;
  }

  @Override
  public boolean match(PsiElement patternNode, PsiElement matchedNode, MatchContext context) {
    return myDelegate.match(patternNode, matchedNode, context);
  }
}
