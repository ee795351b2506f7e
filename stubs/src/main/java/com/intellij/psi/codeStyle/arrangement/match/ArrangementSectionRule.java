// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.match;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A section of the arranged code: its rules, and the comments that mark where it starts and ends.
 */
public class ArrangementSectionRule {
  @Nullable private final String myStartComment;
  @Nullable private final String myEndComment;
  @NotNull private final List<StdArrangementMatchRule> myMatchRules;

  public ArrangementSectionRule(@Nullable String startComment, @Nullable String endComment, @NotNull List<StdArrangementMatchRule> rules) {
    myStartComment = startComment;
    myEndComment = endComment;
    myMatchRules = rules;
  }

  @Nullable
  public String getStartComment() {
    return myStartComment;
  }

  @Nullable
  public String getEndComment() {
    return myEndComment;
  }

  @NotNull
  public List<StdArrangementMatchRule> getMatchRules() {
    return myMatchRules;
  }
}
