// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.search.PsiSearchHelperImpl;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiSearchHelper {
  @NotNull
  static PsiSearchHelper getInstance(@NotNull Project project) {
    // Each call builds a new PsiSearchHelperImpl in this stub, whereas the IDE returns the
    // project's single PsiSearchHelper service, so no state is shared between calls here.
    return new PsiSearchHelperImpl(project);
  }

  boolean processElementsWithWord(@NotNull TextOccurenceProcessor processor,
                                  @NotNull SearchScope searchScope,
                                  @NotNull String text,
                                  short searchContext,
                                  boolean caseSensitive);

  boolean processRequests(@NotNull SearchRequestCollector collector, @NotNull Processor<? super PsiReference> processor);

  @NotNull
  SearchCostResult isCheapEnoughToSearch(@NotNull String name,
                                         @NotNull GlobalSearchScope scope,
                                         @Nullable PsiFile fileToIgnoreOccurrencesIn,
                                         @Nullable ProgressIndicator progress);

  enum SearchCostResult {
    ZERO_OCCURRENCES, FEW_OCCURRENCES, TOO_MANY_OCCURRENCES
  }
}
