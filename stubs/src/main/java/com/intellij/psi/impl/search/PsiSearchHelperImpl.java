// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.search;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.QuerySearchRequest;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.TextOccurenceProcessor;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EnumSet;
import java.util.List;

/**
 * There is no word index here: words occur nowhere, and only the collected queries are run.
 */
public class PsiSearchHelperImpl implements PsiSearchHelper {
  private final Project myProject;

  public PsiSearchHelperImpl(@NotNull Project project) {
    myProject = project;
  }

  public enum Options {
    CASE_SENSITIVE_SEARCH, PROCESS_INJECTED_PSI, PROCESS_ONLY_JAVA_IDENTIFIERS_IF_POSSIBLE
  }

  @Override
  public boolean processElementsWithWord(@NotNull TextOccurenceProcessor processor,
                                         @NotNull SearchScope searchScope,
                                         @NotNull String text,
                                         short searchContext,
                                         boolean caseSensitive) {
    return true;
  }

  public boolean processElementsWithWord(@NotNull TextOccurenceProcessor processor,
                                         @NotNull SearchScope searchScope,
                                         @NotNull String text,
                                         short searchContext,
                                         @NotNull EnumSet<Options> options,
                                         @Nullable String containerName) {
    return true;
  }

  public boolean processFilesWithText(@NotNull GlobalSearchScope scope,
                                      short searchContext,
                                      boolean caseSensitively,
                                      @NotNull String text,
                                      @NotNull Processor<? super VirtualFile> processor) {
    return true;
  }

  @Override
  public boolean processRequests(@NotNull SearchRequestCollector collector, @NotNull Processor<? super PsiReference> processor) {
    List<QuerySearchRequest> requests = collector.takeQueryRequests();
    while (!requests.isEmpty()) {
      for (QuerySearchRequest request : requests) {
        if (!request.query.forEach(request.processor)) return false;
      }
      requests = collector.takeQueryRequests();
    }
    return true;
  }

  @NotNull
  @Override
  public SearchCostResult isCheapEnoughToSearch(@NotNull String name,
                                                @NotNull GlobalSearchScope scope,
                                                @Nullable PsiFile fileToIgnoreOccurrencesIn,
                                                @Nullable ProgressIndicator progress) {
    return SearchCostResult.ZERO_OCCURRENCES;
  }
}
