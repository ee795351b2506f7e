// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElementWeigher;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Orders the items of a completion list: the weighers in the order they were added, the first one deciding first.
 */
public abstract class CompletionSorter {
  private final List<LookupElementWeigher> myWeighers;

  protected CompletionSorter(@NotNull List<LookupElementWeigher> weighers) {
    myWeighers = Collections.unmodifiableList(weighers);
  }

  @NotNull
  public static CompletionSorter defaultSorter(@NotNull CompletionParameters parameters) {
    // Unlike the IDE's default sorter, this one holds no weighers.
    return new CompletionSorter(Collections.emptyList()) {
    };
  }

  @NotNull
  public CompletionSorter weigh(@NotNull LookupElementWeigher weigher) {
    List<LookupElementWeigher> weighers = new ArrayList<>(myWeighers);
    weighers.add(weigher);
    return new CompletionSorter(weighers) {
    };
  }
}
