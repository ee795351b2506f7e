// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.statistics.StatisticsInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells under which statistics key the choice of an item is counted.
 */
public abstract class CompletionStatistician {
  @Nullable
  public abstract StatisticsInfo serialize(@NotNull LookupElement element, @NotNull CompletionLocation location);
}
