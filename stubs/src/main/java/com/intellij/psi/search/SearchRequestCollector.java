// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the word searches and queries that a search asks for; the search helper runs them.
 */
public class SearchRequestCollector {
  private final SearchSession mySession;
  private final List<PsiSearchRequest> myWordRequests = new ArrayList<>();
  private final List<QuerySearchRequest> myQueryRequests = new ArrayList<>();

  public SearchRequestCollector(@NotNull SearchSession session) {
    mySession = session;
  }

  @NotNull
  public SearchSession getSearchSession() {
    return mySession;
  }

  public void searchWord(@NotNull String word, @NotNull SearchScope searchScope, boolean caseSensitive, @NotNull PsiElement searchTarget) {
    searchWord(word, searchScope, UsageSearchContext.ANY, caseSensitive, searchTarget);
  }

  public void searchWord(@NotNull String word, @NotNull SearchScope searchScope, short searchContext, boolean caseSensitive,
                         @NotNull PsiElement searchTarget) {
    searchWord(word, searchScope, searchContext, caseSensitive, searchTarget, new SingleTargetRequestResultProcessor(searchTarget));
  }

  /**
   * Asks for the occurrences of the word in the scope; the places to look in (code, comments, strings) are not told apart here.
   */
  public void searchWord(@NotNull String word, @NotNull SearchScope searchScope, short searchContext, boolean caseSensitive,
                         @Nullable PsiElement searchTarget, @NotNull RequestResultProcessor processor) {
    if (word.isEmpty()) return;
    synchronized (myWordRequests) {
      myWordRequests.add(new PsiSearchRequest(word, searchScope, caseSensitive, processor));
    }
  }

  public void searchQuery(@NotNull QuerySearchRequest request) {
    synchronized (myQueryRequests) {
      myQueryRequests.add(request);
    }
  }

  /**
   * Takes the word searches collected so far, leaving none behind.
   */
  @NotNull
  public List<PsiSearchRequest> takeSearchRequests() {
    return take(myWordRequests);
  }

  /**
   * Takes the queries collected so far, leaving none behind.
   */
  @NotNull
  public List<QuerySearchRequest> takeQueryRequests() {
    return take(myQueryRequests);
  }

  @NotNull
  private static <T> List<T> take(@NotNull List<T> requests) {
    synchronized (requests) {
      List<T> result = new ArrayList<>(requests);
      requests.clear();
      return result;
    }
  }
}
