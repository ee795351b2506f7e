// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item that matched the prefix of the result set it was added to.
 */
public class CompletionResult {
  private final LookupElement myElement;
  private final PrefixMatcher myMatcher;
  private final CompletionSorter mySorter;

  protected CompletionResult(@NotNull LookupElement element, @NotNull PrefixMatcher matcher, @Nullable CompletionSorter sorter) {
    myElement = element;
    myMatcher = matcher;
    mySorter = sorter;
  }

  /**
   * The result of the element when it matches the prefix, otherwise null.
   */
  @Nullable
  public static CompletionResult wrap(@NotNull LookupElement element, @NotNull PrefixMatcher matcher, @Nullable CompletionSorter sorter) {
    return matcher.prefixMatches(element) ? new CompletionResult(element, matcher, sorter) : null;
  }

  @NotNull
  public LookupElement getLookupElement() {
    return myElement;
  }

  @NotNull
  public PrefixMatcher getPrefixMatcher() {
    return myMatcher;
  }

  @NotNull
  public CompletionResult withLookupElement(@NotNull LookupElement element) {
    return new CompletionResult(element, myMatcher, mySorter);
  }

  @Override
  public String toString() {
    return myElement.toString();
  }
}
