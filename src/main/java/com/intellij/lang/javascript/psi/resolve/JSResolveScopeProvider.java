/*
 * Base resolve-scope provider that builds search scopes from project content, libraries and
 * predefined library files accepted by a subclass test. getProjectScopeIncludingPredefines caches
 * one scope per concrete subclass in project user data, computed once from
 * getPredefinedLibraryFiles, which calls the abstract isApplicablePredefinedLibraryFile.
 * getProjectAndLibrariesScope uses that project-wide scope for files outside any module, and
 * otherwise unites a cached module scope with the file's library scope.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.library.JSLibraryKind;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveScopeProvider;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryManager;

import gnu.trove.THashSet;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSResolveScopeProvider extends ResolveScopeProvider {

  /**
   * Keyed by provider class so subclasses with different predefined-file filters keep separate
   * scopes.
   */
  private static final Key<Map<Class, GlobalSearchScope>> PROJECT_SCOPE_WITH_LANGUAGE_SPECIFIC_PREDEFINED_KEY = Key.create("js.project.scope.with.predefined.language.specific");

  protected final @NotNull GlobalSearchScope getProjectScopeIncludingPredefines(@NotNull Project project) {
    Map<Class, GlobalSearchScope> scopesByClass = project.getUserData(PROJECT_SCOPE_WITH_LANGUAGE_SPECIFIC_PREDEFINED_KEY);
    // The map is created on first use and is concurrent so lookups from several threads can share
    // it.
    if (scopesByClass == null) project.putUserData(PROJECT_SCOPE_WITH_LANGUAGE_SPECIFIC_PREDEFINED_KEY, scopesByClass = ContainerUtil.newConcurrentMap());

    Class<? extends JSResolveScopeProvider> aClass = getClass();
    GlobalSearchScope scope = scopesByClass.get(aClass);

    if (scope == null) {
      List<VirtualFile> predefinedLibraryFiles = getPredefinedLibraryFiles(project);
      // The filtered predefined files are added on top of allScope, giving project content,
      // libraries and the accepted predefined files.
      scope = GlobalSearchScope.filesScope(project, predefinedLibraryFiles).uniteWith(
        GlobalSearchScope.allScope(project)
      );
      scopesByClass.put(aClass, scope);
    }

    return scope;
  }

  protected @NotNull GlobalSearchScope getProjectAndLibrariesScope(@NotNull VirtualFile file,
                                                                   @NotNull Project project,
                                                                   @NotNull Set<VirtualFile> includedFiles, @NotNull Set<VirtualFile> excludedFiles) {
    final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(file);
    // For a file outside any module, included files minus excluded files are added to the project
    // scope; for example included {a, b} and excluded {b} adds only a. Excluded files are removed
    // only from the included set, not from the project scope.
    if (module == null) {
      final Set<VirtualFile> allFiles = new HashSet<>(includedFiles);
      allFiles.removeAll(excludedFiles);

      return getProjectScopeIncludingPredefines(project).uniteWith(GlobalSearchScope.filesScope(project, allFiles));
    }

    CachedValue<GlobalSearchScope> value = JSResolveUtil.ourScopeCache.get(module, null);

    final GlobalSearchScope localScope = value.getValue();
    final GlobalSearchScope libsScope = JSLibraryMappings.getInstance(project)
      .getLibraryScopeForFileWithoutPredefined(file, includedFiles, excludedFiles);

    return localScope.uniteWith(libsScope);
  }

  protected abstract boolean isApplicablePredefinedLibraryFile(@NotNull VirtualFile virtualFile);

  protected @NotNull List<VirtualFile> getPredefinedLibraryFiles(@NotNull Project project) {
    // The set removes files that both sources report before filtering.
    THashSet<VirtualFile> libFiles = new THashSet<>();
    libFiles.addAll(ScriptingLibraryManager.getAllLibraryFiles(project, JSLibraryKind.INSTANCE));
    libFiles.addAll(JSLibraryManager.getInstance(project).getPredefinedLibraryFilesForResolve());

    // Keeps only the files the concrete subclass accepts.
    return ContainerUtil.filter(
      libFiles, virtualFile -> isApplicablePredefinedLibraryFile(virtualFile)
    );
  }

  @Nullable
  public static VirtualFile getFileForScopeEvaluation(@NotNull PsiElement element) {
    PsiFile containingFile = element.getContainingFile();
    if (containingFile == null) return null;
    // Using the original file makes a non-physical copy, such as one made for completion, scope
    // like the file it came from.
    containingFile = containingFile.getOriginalFile();

    return containingFile.getViewProvider().getVirtualFile();
  }
}
