/*
 * Defines the project service that finds, parses and tracks tsconfig files and decides which files
 * may see each other. Its nested Provider supplies static helpers that look the service up and
 * guard against null, default or disposed projects. getConfigResolveScope turns the service's
 * per-file id predicate into an IdFilter, narrowing the normal JavaScript resolve scope to the
 * files the nearest config allows.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.resolve.GlobalSearchScopeWithIdFilter;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IdFilter;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptConfigService extends JSConfigService {

  /**
   * Reports whether code in scope may refer to referencedFile under the applicable config.
   */
  boolean isAccessible(@NotNull VirtualFile scope, @NotNull VirtualFile referencedFile);

  @NotNull
  Condition<VirtualFile> getAccessScope(@NotNull VirtualFile file);

  /**
   * Yields a predicate over file ids; Provider.getConfigResolveScope wraps it as an IdFilter on
   * the resolve scope.
   */
  @NotNull
  IntPredicate getFilterId(@NotNull VirtualFile file);

  @Nullable
  TypeScriptConfig getPreferableConfig(@NotNull VirtualFile file);

  /**
   * The default implementation checks only the config's own include filter, not files reached
   * through other configs.
   */
  default boolean configGraphIncludesFile(@NotNull VirtualFile file, @NotNull TypeScriptConfig tsConfig) {
    return tsConfig.getInclude().accept(file);
  }

  /**
   * Returns null when there is no config for the file. TypeScriptConfigLibraryUpdater skips such
   * results and treats a config reporting errors as a reason to abandon its update.
   */
  @Nullable
  TypeScriptConfig parseConfigFile(@Nullable VirtualFile file);

  /**
   * Please use ${@link TypeScriptConfigService#getConfigFiles()} and ${@link #parseConfigFile(VirtualFile)}
   *
   * @deprecated
   */
  @Deprecated
  @NotNull
  List<TypeScriptConfig> getConfigs();

  @NotNull
  List<VirtualFile> getConfigFiles();

  void addChangeListener(@NotNull TypeScriptConfigsChangedListener listener);

  boolean hasConfigs();

  @NotNull
  ModificationTracker getConfigTracker(@Nullable VirtualFile myFile);

  /**
   * The updater compares this tracker's count before and after scheduling its write, so
   * implementations should bump it whenever configs change.
   */
  @NotNull
  ModificationTracker getTracker();

  boolean isImplicitIncludedNodeModulesFile(@NotNull Project project,
                                            @NotNull VirtualFile nodeModulesRoot,
                                            @NotNull VirtualFile file);

  @NotNull
  Set<VirtualFile> getIncludedFiles(@NotNull VirtualFile file);

  @FunctionalInterface
  interface IntPredicate {
    boolean contains(int id);
  }

  class Provider {
    @NotNull
    public static TypeScriptConfigService get(@NotNull Project project){
      return ServiceManager.getService(project, TypeScriptConfigService.class);
    }

    public static boolean isAccessible(@NotNull Project project, @NotNull VirtualFile scope, @NotNull VirtualFile referencedFile) {
      TypeScriptConfigService service = get(project);
      return service.isAccessible(scope, referencedFile);
    }

    /**
     * Returns true, meaning accessible, whenever either element has no backing virtual file, so
     * checks are never stricter for in-memory elements.
     */
    public static boolean isAccessible(@NotNull PsiElement source, @NotNull PsiElement reference) {
      VirtualFile sourceFile = PsiUtilCore.getVirtualFile(source);
      VirtualFile referencedFile = PsiUtilCore.getVirtualFile(reference);
      if (sourceFile != null && referencedFile != null) {
        Project project = source.getProject();
        return isAccessible(project, sourceFile, referencedFile);
      }
      return true;
    }

    public static boolean hasConfigs(@Nullable Project project) {
      if (!checkProject(project)) {
        return false;
      }
      TypeScriptConfigService service = get(project);
      return service.hasConfigs();
    }

    /**
     * Falls back to the plain JavaScript resolve scope for null, default or disposed projects and
     * for contexts without a virtual file.
     */
    public static GlobalSearchScope getConfigResolveScope(@NotNull PsiElement context) {
      Project project = context.getProject();
      GlobalSearchScope defaultScope = JSResolveUtil.getResolveScope(context);
      if (!checkProject(project)) {
        return defaultScope;
      }
      TypeScriptConfigService service = get(project);
      VirtualFile virtualFile = PsiUtilCore.getVirtualFile(context);
      if (virtualFile == null) {
        return defaultScope;
      }
      IntPredicate predicate = service.getFilterId(virtualFile);
      // Adapts the service predicate to the indexing API; each containsFileId call goes straight
      // to the predicate.
      IdFilter filter = new IdFilter() {
        @Override
        public boolean containsFileId(int id) {
          return predicate.contains(id);
        }
      };
      return new GlobalSearchScopeWithIdFilter(defaultScope, filter);
    }

    /**
     * Shared guard for the static helpers: a null, default or disposed project never reaches the
     * service.
     */
    private static boolean checkProject(@Nullable Project project) {
      return project != null && !project.isDefault() && !project.isDisposed();
    }

    /**
     * Returns null both for a null file and for an unusable project, as well as when the service
     * finds no config.
     */
    public static TypeScriptConfig parseConfigFile(Project project, @Nullable VirtualFile virtualFile){
      if (virtualFile != null && checkProject(project)) {
        TypeScriptConfigService service = get(project);
        return service.parseConfigFile(virtualFile);
      }
      return null;
    }

    /**
     * @deprecated please use ${@link TypeScriptConfigService#getConfigFiles()} and ${@link TypeScriptConfigService#parseConfigFile(VirtualFile)}
     */
    @Deprecated
    @NotNull
    public static Collection<TypeScriptConfig> getConfigFiles(@Nullable Project project) {
      // An unusable project yields an empty list instead of a service lookup.
      if (!checkProject(project)) {
        return ContainerUtil.emptyList();
      }
      TypeScriptConfigService service = get(project);
      return service.getConfigs();
    }
  }
}
