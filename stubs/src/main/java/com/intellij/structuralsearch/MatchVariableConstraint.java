// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch;

import org.jetbrains.annotations.NotNull;

/**
 * What a pattern variable may match: here, the type of the expression, as names joined by "|".
 */
public class MatchVariableConstraint {
  private String myNameOfExprType = "";
  private boolean myExprTypeWithinHierarchy;
  private boolean myCaseSensitiveMatch;

  @NotNull
  public String getNameOfExprType() {
    return myNameOfExprType;
  }

  public void setNameOfExprType(@NotNull String nameOfExprType) {
    myNameOfExprType = nameOfExprType;
  }

  public boolean isExprTypeWithinHierarchy() {
    return myExprTypeWithinHierarchy;
  }

  public void setExprTypeWithinHierarchy(boolean exprTypeWithinHierarchy) {
    myExprTypeWithinHierarchy = exprTypeWithinHierarchy;
  }

  public boolean isCaseSensitiveMatch() {
    return myCaseSensitiveMatch;
  }

  public void setCaseSensitiveMatch(boolean caseSensitiveMatch) {
    myCaseSensitiveMatch = caseSensitiveMatch;
  }
}
