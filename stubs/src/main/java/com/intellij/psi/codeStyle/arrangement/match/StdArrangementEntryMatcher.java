// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.match;

import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.ModifierAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.NameAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.TypeAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementAtomMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementCompositeMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchCondition;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import org.jetbrains.annotations.NotNull;

/**
 * Matches the entries whose types, modifiers (and name, for a name pattern) meet the condition.
 */
public class StdArrangementEntryMatcher implements ArrangementEntryMatcher {
  @NotNull private final ArrangementMatchCondition myCondition;

  public StdArrangementEntryMatcher(@NotNull ArrangementMatchCondition condition) {
    myCondition = condition;
  }

  @NotNull
  public ArrangementMatchCondition getCondition() {
    return myCondition;
  }

  @Override
  public boolean isMatched(@NotNull ArrangementEntry entry) {
    return isMatched(myCondition, entry);
  }

  private static boolean isMatched(@NotNull ArrangementMatchCondition condition, @NotNull ArrangementEntry entry) {
    if (condition instanceof ArrangementCompositeMatchCondition) {
      for (ArrangementMatchCondition operand : ((ArrangementCompositeMatchCondition)condition).getOperands()) {
        if (!isMatched(operand, entry)) return false;
      }
      return true;
    }
    ArrangementAtomMatchCondition atom = (ArrangementAtomMatchCondition)condition;
    ArrangementSettingsToken type = atom.getType();
    if (type.equals(StdArrangementTokens.Regexp.NAME)) {
      String name = entry instanceof NameAwareArrangementEntry ? ((NameAwareArrangementEntry)entry).getName() : null;
      return name != null && name.matches(atom.getValue().toString());
    }
    // Any token other than NAME matches when it is in the entry's types or its modifiers, whatever
    // its kind; the platform checks entry-type tokens against types and modifier tokens against
    // modifiers only.
    if (entry instanceof TypeAwareArrangementEntry && ((TypeAwareArrangementEntry)entry).getTypes().contains(type)) return true;
    return entry instanceof ModifierAwareArrangementEntry && ((ModifierAwareArrangementEntry)entry).getModifiers().contains(type);
  }
}
