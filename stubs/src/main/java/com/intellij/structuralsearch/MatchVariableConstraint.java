// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch;

import org.jetbrains.annotations.NotNull;

/**
 * What a pattern variable may match: here, the type of the expression, as names joined by "|". The search dialog
 * sets it; there is none here, so a constraint holds no type.
 */
public class MatchVariableConstraint {
  @NotNull
  public String getNameOfExprType() {
    return "";
  }

  public boolean isExprTypeWithinHierarchy() {
    return false;
  }

  public boolean isCaseSensitiveMatch() {
    return false;
  }
}
