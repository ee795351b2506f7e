/*
 * Adds excluded generated files to go-to-by-name searches, so files removed from the project can
 * still be found. processNames reports the name of each excluded plain file.
 * processElementsWithName then resolves files with exactly the requested name to PSI files. Both
 * do nothing when the search scope leaves out libraries or there is no exclude manager.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.navigation.ChooseByNameContributorEx;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.indexing.FindSymbolParameters;
import com.intellij.util.indexing.IdFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGeneratedFilesNamesContributor implements ChooseByNameContributorEx {

  @Override
  public void processNames(@NotNull Processor<String> processor, @NotNull GlobalSearchScope scope, @Nullable IdFilter filter) {
    // Excluded files count as non-project content, so they are offered only when the search
    // includes libraries.
    if (!scope.isSearchInLibraries()) return;
    // Fails at once if the scope carries no project.
    Project project = ObjectUtils.notNull(scope.getProject());
    TypeScriptExcludeManager filesManager = TypeScriptExcludeManager.getInstance(project);
    if (filesManager == null) return;
    // filterMap skips any null name, and each name goes to the processor.
    JBIterable.from(filesManager.getExcludedPlainFiles()).filterMap(VirtualFile::getName).processEach(processor);
  }

  @Override
  public void processElementsWithName(@NotNull String name,
                                      @NotNull Processor<NavigationItem> processor,
                                      @NotNull FindSymbolParameters parameters) {
    if (!parameters.getSearchScope().isSearchInLibraries()) return;
    Project project = parameters.getProject();
    TypeScriptExcludeManager filesManager = TypeScriptExcludeManager.getInstance(project);
    if (filesManager == null) return;
    PsiManager psiManager = PsiManager.getInstance(project);
    // The name match is exact and case-sensitive; files for which findFile returns null are
    // skipped by filterMap.
    JBIterable.from(filesManager.getExcludedPlainFiles())
      .filter(file -> name.equals(file.getName()))
      .filterMap(psiManager::findFile)
      .processEach(processor);
  }
}
