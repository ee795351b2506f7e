// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the word searches and queries that a search asks for; the search helper runs the
 * queries. There is no word index here, so word searches find nothing and are not kept.
 */
public class SearchRequestCollector {
  private final SearchSession mySession;
  private final List<QuerySearchRequest> myQueryRequests = new ArrayList<>();

  public SearchRequestCollector(@NotNull SearchSession session) {
    mySession = session;
  }

  @NotNull
  public SearchSession getSearchSession() {
    return mySession;
  }

  public void searchWord(@NotNull String word, @NotNull SearchScope searchScope, boolean caseSensitive, @NotNull PsiElement searchTarget) {
  }

  public void searchWord(@NotNull String word, @NotNull SearchScope searchScope, short searchContext, boolean caseSensitive,
                         @NotNull PsiElement searchTarget) {
  }

  public void searchWord(@NotNull String word, @NotNull SearchScope searchScope, short searchContext, boolean caseSensitive,
                         @Nullable PsiElement searchTarget, @NotNull RequestResultProcessor processor) {
  }

  public void searchQuery(@NotNull QuerySearchRequest request) {
    synchronized (myQueryRequests) {
      myQueryRequests.add(request);
    }
  }

  /**
   * Takes the queries collected so far, leaving none behind.
   */
  @NotNull
  public List<QuerySearchRequest> takeQueryRequests() {
    synchronized (myQueryRequests) {
      List<QuerySearchRequest> result = new ArrayList<>(myQueryRequests);
      myQueryRequests.clear();
      return result;
    }
  }
}
