// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.std;

import com.intellij.psi.codeStyle.arrangement.match.ArrangementEntryMatcher;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchCondition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ArrangementStandardSettingsAware {
  @Nullable
  StdArrangementSettings getDefaultSettings();

  @Nullable
  List<CompositeArrangementSettingsToken> getSupportedGroupingTokens();

  @Nullable
  List<CompositeArrangementSettingsToken> getSupportedMatchingTokens();

  boolean isEnabled(@NotNull ArrangementSettingsToken token, @Nullable ArrangementMatchCondition current);

  @NotNull
  ArrangementEntryMatcher buildMatcher(@NotNull ArrangementMatchCondition condition) throws IllegalArgumentException;

  @NotNull
  Collection<Set<ArrangementSettingsToken>> getMutexes();
}
