// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher.predicates;

import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.MatchContext;

public abstract class MatchPredicate {
  public abstract boolean match(PsiElement match, int start, int end, MatchContext context);
}
