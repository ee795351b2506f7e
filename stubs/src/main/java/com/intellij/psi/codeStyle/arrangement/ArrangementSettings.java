// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementMatchRule;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementSectionRule;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface ArrangementSettings {
  @NotNull
  List<ArrangementGroupingRule> getGroupings();

  @NotNull
  List<ArrangementSectionRule> getSections();

  @NotNull
  List<? extends ArrangementMatchRule> getRulesSortedByPriority();
}
