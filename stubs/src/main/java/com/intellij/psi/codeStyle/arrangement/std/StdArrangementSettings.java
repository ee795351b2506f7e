// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.std;

import com.intellij.psi.codeStyle.arrangement.ArrangementSettings;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementSectionRule;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementMatchRule;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StdArrangementSettings implements ArrangementSettings {
  @NotNull private final List<ArrangementGroupingRule> myGroupings;
  @NotNull private final List<ArrangementSectionRule> mySections;

  public StdArrangementSettings(@NotNull List<ArrangementGroupingRule> groupingRules, @NotNull List<ArrangementSectionRule> sections) {
    myGroupings = new ArrayList<>(groupingRules);
    mySections = new ArrayList<>(sections);
  }

  /**
   * Settings with one section (without comments) that holds all the rules.
   */
  @NotNull
  public static StdArrangementSettings createByMatchRules(@NotNull List<ArrangementGroupingRule> groupingRules,
                                                          @NotNull List<StdArrangementMatchRule> matchRules) {
    return new StdArrangementSettings(groupingRules, Collections.singletonList(new ArrangementSectionRule(null, null, matchRules)));
  }

  @NotNull
  @Override
  public List<ArrangementGroupingRule> getGroupings() {
    return myGroupings;
  }

  @NotNull
  @Override
  public List<ArrangementSectionRule> getSections() {
    return mySections;
  }

  /**
   * The rules of all sections, in their order: a rule comes before the rules after it.
   */
  @NotNull
  @Override
  public List<StdArrangementMatchRule> getRulesSortedByPriority() {
    // This stub keeps the rules in section order and never sorts them, unlike the IDE, which sorts
    // them by priority.
    List<StdArrangementMatchRule> result = new ArrayList<>();
    for (ArrangementSectionRule section : mySections) {
      result.addAll(section.getMatchRules());
    }
    return result;
  }
}
