/*
 * Finds TypeScript ambient module declarations that augment a given module, then keeps only those
 * visible from a given file. getModuleAugmentations caches, per module under KEY, every
 * augmentation module whose resolved target is that module and that is accessible from the
 * module's own file. getAugmentations merges those cached lists for several modules and filters
 * them again against the requesting context file. Both filters use isAccessibleAugmentation, and
 * isExternalModuleAugmentation separately decides whether a single declaration counts as an
 * augmentation at all.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferenceCache;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptAugmentationUtil {

  /**
   * Returns augmentations for the module.
   */
  @NotNull
  public static Collection<PsiElement> getModuleAugmentations(@NotNull PsiElement module) {
    // The result is stored on the module itself and dropped whenever the type invalidation
    // dependency changes, so repeated resolves do not rescan all augmentation modules in the
    // project.
    final Collection<PsiElement> cachedValue = CachedValuesManager.getCachedValue(module, KEY, () -> {
      final Collection<PsiElement> result = getModuleAugmentationsImpl(module);
      return CachedValueProvider.Result.create(result, JSTypeUtils.getTypeInvalidationDependency());
    });
    return cachedValue;
  }

  /**
   * Returns accessible augmentation modules which resolve to the given module.
   */
  @NotNull
  private static Collection<PsiElement> getModuleAugmentationsImpl(@NotNull PsiElement module) {
    final Project project = module.getProject();
    // An empty project-wide set returns at once, before any file or node_modules lookup is made.
    Collection<TypeScriptModule> augmentationModules = TypeScriptUtil.getAllAugmentationModules(project, module);
    if (augmentationModules.isEmpty()) {
      return Collections.emptySet();
    }
    final VirtualFile scope = getVirtualFile(module);
    Collection<PsiElement> result = ContainerUtil.newSmartList();
    // The nearest node_modules root is found once for the module's file and reused for every
    // candidate in the loop.
    final VirtualFile closestNodeModules = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(scope);
    for (TypeScriptModule augmentation : augmentationModules) {
      ProgressManager.checkCanceled();
      final VirtualFile moduleFile = getVirtualFile(augmentation);
      if (!isAccessibleAugmentation(project, scope, closestNodeModules, moduleFile)) continue;
      Collection<PsiElement> elements = resolveAugmentation(augmentation);
      for (PsiElement resolvedModule : elements) {
        ProgressManager.checkCanceled();
        // An augmentation is kept only when one of the modules it resolves to is this very module;
        // resolving to a different module with the same name does not count.
        if (module.equals(resolvedModule)) {
          result.add(augmentation);
        }
      }
    }
    return result;
  }

  @NotNull
  public static Collection<PsiElement> getAugmentations(@NotNull PsiElement context, @NotNull Collection<? extends PsiElement> modules) {
    // Non-TypeScript contexts or an empty module list give an empty result without touching the
    // cache.
    if (!DialectDetector.isTypeScript(context) || modules.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    final Project project = context.getProject();
    // Augmentations from all modules are concatenated in order; an augmentation reached through
    // two modules appears twice, since toList does not remove duplicates.
    List<PsiElement> augmentationModules = StreamEx.of(modules).flatMap(el -> getModuleAugmentations(el).stream()).toList();
    if (augmentationModules.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    Collection<PsiElement> result = new ArrayList<>();
    final VirtualFile scope = getVirtualFile(context);
    // A context with no backing virtual file cannot be checked for accessibility, so it sees no
    // augmentations.
    if (scope == null) return ContainerUtil.emptyList();
    final VirtualFile closestNodeModules = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(scope);
    for (PsiElement module : augmentationModules) {
      ProgressManager.checkCanceled();
      final VirtualFile moduleFile = getVirtualFile(module);
      if (!isAccessibleAugmentation(project, scope, closestNodeModules, moduleFile)) continue;
      result.add(module);
    }
    return result;
  }

  /**
   * A null candidate is rejected; a file that tsconfig makes visible from scope is accepted;
   * otherwise only a definition file strictly inside the nearest node_modules root passes. For
   * scope /p/src/a.ts with root /p/node_modules, /p/node_modules/lib/index.d.ts is accepted while
   * /p/node_modules/lib/index.ts is not.
   */
  private static boolean isAccessibleAugmentation(@NotNull Project project,
                                                  @NotNull VirtualFile scope,
                                                  @Nullable VirtualFile closestNodeModules,
                                                  @Nullable VirtualFile candidate) {
    if (candidate == null) {
      return false;
    }
    if (TypeScriptConfigService.Provider.isAccessible(project, scope, candidate)) {
      return true;
    }
    else if (closestNodeModules == null) {
      return false;
    }
    return TypeScriptUtil.isDefinitionFile(candidate) && VfsUtilCore.isAncestor(closestNodeModules, candidate, true);
  }

  private static VirtualFile getVirtualFile(@NotNull PsiElement element) {
    // getOriginalFile maps a non-physical copy of a file back to its source, so copies are checked
    // with the real file's location.
    return element.getContainingFile().getOriginalFile().getVirtualFile();
  }

  @NotNull
  public static Collection<PsiElement> resolveAugmentation(@NotNull PsiElement module) {
    // Resolution goes through the project-wide file reference cache, returning the modules the
    // declaration's name points to directly.
    return JSFileReferenceCache.getInstance(module.getProject()).resolveDirectModules(module);
  }

  /**
   * <pre>
   * <code>
   * declare module "path" {
   *   var x;
   * }
   * </code>
   * </pre>
   * <p>
   * <pre>
   * <code>
   * declare global { // second declare
   *   var x;
   * }
   * </code>
   * </pre>
   */
  public static boolean isExternalModuleAugmentation(@NotNull PsiElement candidate) {
    if (!(candidate instanceof TypeScriptModule)) {
      return false;
    }
    TypeScriptModule module = ((TypeScriptModule)candidate);
    if (!TypeScriptPsiUtil.isAmbientModule(module)) {
      return false;
    }
    // The export scope is the nearest enclosing file or module, and which one it is decides the
    // kind of declaration.
    final PsiElement container = ES6PsiUtil.getExportScope(module);
    if (container instanceof JSFile) {
      // A top-level ambient module augments only when its file is a module; in a script
      // file it declares a new module instead.
      return ((JSFile)container).isCommonJSModule();
    }
    else if (container instanceof TypeScriptModule && TypeScriptPsiUtil.isAmbientModule(((TypeScriptModule)container))) {
      // For an ambient module nested in another ambient module, it counts only when the outer
      // module's own export scope exists and is not an external module.
      final PsiElement secondLevelParent = ES6PsiUtil.getExportScope(container);
      return secondLevelParent != null && !ES6PsiUtil.isExternalModule(secondLevelParent);
    }
    else {
      // Declarations inside any other kind of scope are never treated as augmentations.
      return false;
    }
  }

  /**
   * Key under which getModuleAugmentations stores each module's result; holding a CachedValue lets
   * the list be recomputed after invalidation.
   */
  public static final Key<CachedValue<Collection<PsiElement>>> KEY = Key.create("module.aug.non.filtered");
}
