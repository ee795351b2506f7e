// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher.handlers;

import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.MatchContext;
import org.jetbrains.annotations.NotNull;

/**
 * Matches a pattern variable; an extra handler can further check what it matches.
 */
public class SubstitutionHandler extends MatchingHandler {
  private final String myName;
  private MatchingHandler myMatchHandler;

  public SubstitutionHandler(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public void setMatchHandler(MatchingHandler matchHandler) {
    myMatchHandler = matchHandler;
  }

  @Override
  public boolean match(PsiElement patternNode, PsiElement matchedNode, MatchContext context) {
    if (filter != null && !filter.accepts(matchedNode)) {
      return false;
    }
    return myMatchHandler == null || myMatchHandler.match(patternNode, matchedNode, context);
  }
}
