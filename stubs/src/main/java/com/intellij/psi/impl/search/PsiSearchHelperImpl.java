// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.search;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.PsiSearchRequest;
import com.intellij.psi.search.QuerySearchRequest;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.TextOccurenceProcessor;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * There is no word index here: a word is looked for in the text of what the scope holds (the elements of a
 * local scope, the files under the project's folder that a global scope holds), and each occurrence is handed
 * to the processor with the elements that hold it, from the leaf up.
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
    // This stub ignores searchContext, so it reports matches in comments, strings and code alike,
    // while the platform narrows occurrences to the given contexts through its word index.
    for (PsiElement root : getSearchRoots(myProject, searchScope)) {
      String rootText = root.getText();
      int rootStart = root.getTextRange().getStartOffset();
      for (int i = 0; i + text.length() <= rootText.length(); i++) {
        if (!rootText.regionMatches(!caseSensitive, i, text, 0, text.length()) || !isWordAt(rootText, i, text.length())) continue;
        for (PsiElement element = root.findElementAt(i); element != null; element = element.getParent()) {
          if (!processor.execute(element, rootStart + i - element.getTextRange().getStartOffset())) return false;
          if (element == root) break;
        }
      }
    }
    return true;
  }

  private static boolean isWordAt(@NotNull String text, int start, int length) {
    return (start == 0 || !Character.isJavaIdentifierPart(text.charAt(start - 1))) &&
           (start + length == text.length() || !Character.isJavaIdentifierPart(text.charAt(start + length)));
  }

  /**
   * What a search in the scope looks through: the elements of a local scope, or the files under the project's folder
   * that a global scope holds.
   */
  @NotNull
  public static List<PsiElement> getSearchRoots(@NotNull Project project, @NotNull SearchScope scope) {
    if (scope instanceof LocalSearchScope) return Arrays.asList(((LocalSearchScope)scope).getScope());
    List<PsiElement> result = new ArrayList<>();
    VirtualFile folder = project.getBaseDir();
    if (folder == null) return result;
    PsiManager manager = PsiManager.getInstance(project);
    VfsUtilCore.iterateChildrenRecursively(folder, null, file -> {
      PsiFile psiFile = file.isDirectory() || file.getFileType().isBinary() || !scope.contains(file) ? null : manager.findFile(file);
      if (psiFile != null) result.add(psiFile);
      return true;
    });
    return result;
  }

  public boolean processElementsWithWord(@NotNull TextOccurenceProcessor processor,
                                         @NotNull SearchScope searchScope,
                                         @NotNull String text,
                                         short searchContext,
                                         @NotNull EnumSet<Options> options,
                                         @Nullable String containerName) {
    // This stub ignores containerName and every option but CASE_SENSITIVE_SEARCH, unlike the
    // platform, which also uses them to narrow the search.
    return processElementsWithWord(processor, searchScope, text, searchContext, options.contains(Options.CASE_SENSITIVE_SEARCH));
  }

  public boolean processFilesWithText(@NotNull GlobalSearchScope scope,
                                      short searchContext,
                                      boolean caseSensitively,
                                      @NotNull String text,
                                      @NotNull Processor<? super VirtualFile> processor) {
    // This stub ignores searchContext here too, so a file counts as soon as the text appears
    // anywhere in it.
    for (PsiElement root : getSearchRoots(myProject, scope)) {
      String rootText = root.getText();
      boolean found = caseSensitively ? rootText.contains(text) : StringUtil.containsIgnoreCase(rootText, text);
      if (found && !processor.process(((PsiFile)root).getVirtualFile())) return false;
    }
    return true;
  }

  @Override
  public boolean processRequests(@NotNull SearchRequestCollector collector, @NotNull Processor<? super PsiReference> processor) {
    List<PsiSearchRequest> words = collector.takeSearchRequests();
    List<QuerySearchRequest> requests = collector.takeQueryRequests();
    while (!words.isEmpty() || !requests.isEmpty()) {
      for (PsiSearchRequest word : words) {
        TextOccurenceProcessor occurrences = (element, offsetInElement) -> word.processor.processTextOccurrence(element, offsetInElement, processor);
        if (!processElementsWithWord(occurrences, word.searchScope, word.word, UsageSearchContext.ANY, word.caseSensitive)) return false;
      }
      for (QuerySearchRequest request : requests) {
        if (!request.query.forEach(request.processor)) return false;
        // what the query's results asked for in their own collector
        if (request.collector != collector && !processRequests(request.collector, processor)) return false;
      }
      words = collector.takeSearchRequests();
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
    // This stub always reports zero occurrences, even when the name does appear, while the
    // platform estimates the count from its word index and can answer few or too many.
    return SearchCostResult.ZERO_OCCURRENCES;
  }
}
