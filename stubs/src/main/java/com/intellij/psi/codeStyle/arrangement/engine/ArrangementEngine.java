// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.engine;

import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.NameAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementMatchRule;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementSectionRule;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ArrangementEngine {
  private ArrangementEngine() {
  }

  /**
   * The entries in the order of the rules: each entry goes to the first rule (by priority) that matches it; the rules keep
   * the order of their sections; unmatched entries come last, in their original order.
   */
  @NotNull
  public static <E extends ArrangementEntry> List<E> arrange(@NotNull Collection<E> entries,
                                                            @NotNull List<ArrangementSectionRule> sectionRules,
                                                            @NotNull List<? extends ArrangementMatchRule> rulesByPriority,
                                                            @Nullable Map<E, ArrangementMatchRule> entryToSection) {
    Map<ArrangementMatchRule, List<E>> byRule = new LinkedHashMap<>();
    for (ArrangementSectionRule section : sectionRules) {
      for (ArrangementMatchRule rule : section.getMatchRules()) {
        byRule.put(rule, new ArrayList<>());
      }
    }
    List<E> unmatched = new ArrayList<>();
    Map<E, Boolean> seen = new IdentityHashMap<>();
    // Dependencies are never read: each entry is placed by the first matching rule alone, whereas
    // the platform engine also uses getDependencies to keep an entry after the entries it depends
    // on.
    for (E entry : entries) {
      if (seen.put(entry, Boolean.TRUE) != null) continue;
      ArrangementMatchRule matched = null;
      if (entry.canBeMatched()) {
        for (ArrangementMatchRule rule : rulesByPriority) {
          if (rule.getMatcher().isMatched(entry)) {
            matched = rule;
            break;
          }
        }
      }
      if (matched == null) {
        unmatched.add(entry);
      }
      else {
        byRule.computeIfAbsent(matched, r -> new ArrayList<>()).add(entry);
        if (entryToSection != null) entryToSection.put(entry, matched);
      }
    }
    List<E> result = new ArrayList<>();
    for (Map.Entry<ArrangementMatchRule, List<E>> ruleEntries : byRule.entrySet()) {
      List<E> list = ruleEntries.getValue();
      if (ruleEntries.getKey().getOrderType().equals(StdArrangementTokens.Order.BY_NAME)) {
        list.sort(Comparator.comparing(e -> e instanceof NameAwareArrangementEntry ? String.valueOf(((NameAwareArrangementEntry)e).getName()) : ""));
      }
      result.addAll(list);
    }
    result.addAll(unmatched);
    return result;
  }
}
