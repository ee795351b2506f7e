// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.patterns.ElementPattern;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where completion items go: an item that matches the prefix is passed on to the consumer of the set.
 * The sets made from this one (with another prefix or sorter) pass to the same consumer.
 */
public class CompletionResultSet implements Consumer<LookupElement> {
  private final PrefixMatcher myPrefixMatcher;
  private final Consumer<? super CompletionResult> myConsumer;
  protected final CompletionContributor myContributor;
  private final CompletionSorter mySorter;
  private boolean myStopped;

  protected CompletionResultSet(@NotNull PrefixMatcher prefixMatcher,
                                @NotNull Consumer<? super CompletionResult> consumer,
                                @Nullable CompletionContributor contributor) {
    this(prefixMatcher, consumer, contributor, null);
  }

  private CompletionResultSet(@NotNull PrefixMatcher prefixMatcher,
                              @NotNull Consumer<? super CompletionResult> consumer,
                              @Nullable CompletionContributor contributor,
                              @Nullable CompletionSorter sorter) {
    myPrefixMatcher = prefixMatcher;
    myConsumer = consumer;
    myContributor = contributor;
    mySorter = sorter;
  }

  @Override
  public void consume(LookupElement element) {
    addElement(element);
  }

  public void addElement(@NotNull LookupElement element) {
    CompletionResult result = CompletionResult.wrap(element, myPrefixMatcher, mySorter);
    if (result != null) {
      passResult(result);
    }
  }

  public void passResult(@NotNull CompletionResult result) {
    myConsumer.consume(result);
  }

  public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
    for (LookupElement element : elements) {
      addElement(element);
    }
  }

  @NotNull
  public PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  @NotNull
  public CompletionResultSet withPrefixMatcher(@NotNull PrefixMatcher matcher) {
    return new CompletionResultSet(matcher, myConsumer, myContributor, mySorter);
  }

  @NotNull
  public CompletionResultSet withPrefixMatcher(@NotNull String prefix) {
    return withPrefixMatcher(myPrefixMatcher.cloneWithPrefix(prefix));
  }

  @NotNull
  public CompletionResultSet withRelevanceSorter(@NotNull CompletionSorter sorter) {
    return new CompletionResultSet(myPrefixMatcher, myConsumer, myContributor, sorter);
  }

  @NotNull
  public CompletionResultSet caseInsensitive() {
    return withPrefixMatcher(new CamelHumpMatcher(myPrefixMatcher.getPrefix(), false));
  }

  /**
   * Asks that no more contributors run after this one.
   */
  public void stopHere() {
    myStopped = true;
  }

  public boolean isStopped() {
    return myStopped;
  }

  /**
   * Runs the contributors after this one, handing their results to the consumer, and stops this set; no other
   * contributors are registered here.
   */
  public void runRemainingContributors(@NotNull CompletionParameters parameters, @NotNull Consumer<? super CompletionResult> consumer) {
    // The IDE runs the later contributors and feeds their results to the consumer; this stub runs
    // none.
    runRemainingContributors(parameters, consumer, true);
  }

  /**
   * Runs the contributors after this one; with stop, this set is stopped afterwards.
   */
  public void runRemainingContributors(@NotNull CompletionParameters parameters,
                                       @NotNull Consumer<? super CompletionResult> consumer,
                                       boolean stop) {
    if (stop) {
      stopHere();
    }
  }

  /**
   * The IDE shows this text in the lookup; the stub drops it.
   */
  public void addLookupAdvertisement(@NotNull String text) {
  }

  /**
   * The stub ignores restart requests, which the IDE honours.
   */
  public void restartCompletionOnPrefixChange(ElementPattern<String> prefixCondition) {
  }

  public void restartCompletionOnAnyPrefixChange() {
  }

  public void restartCompletionWhenNothingMatches() {
  }
}
