/*
 * Resolves module reference text, such as an import specifier, to the module elements it points
 * at, and caches results per context element. The public entry points read or take the reference
 * text and pick a context with getModuleContext. The private resolveDirectModules then chooses one
 * of three paths: no cache when the context has no virtual file, a soft-referenced map of per-text
 * cached values for library elements, or a concurrent map cached on the context otherwise.
 * resolveModuleReference adds augmentations only after the cached lookup, so every cache holds
 * direct modules alone.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.reference.SoftReference;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSFileReferenceCache {

  /**
   * Per-context user-data key for the library map. Because the map sits behind a soft reference,
   * the garbage collector may drop it, and getLibraryFilesMap then builds a new one.
   */
  private static final Key<SoftReference<Map<String, CachedValue<Collection<PsiElement>>>>> KEY = Key.create("module.ref.map.key");

  @NotNull private final ProjectRootManager myProjectRoot;

  /**
   * One instance per project, obtained from the project's service container.
   */
  public static JSFileReferenceCache getInstance(@NotNull final Project project) {
    return ServiceManager.getService(project, JSFileReferenceCache.class);
  }

  public JSFileReferenceCache(@NotNull final ProjectRootManager projectRoot) {
    myProjectRoot = projectRoot;
  }

  @NotNull
  Collection<PsiElement> resolveModuleReferences(@NotNull final PsiElement referenceOwner) {
    final String referenceText = JSFileReferencesUtil.getReferenceModuleText(referenceOwner);
    // Text that is null or empty resolves to nothing without touching any cache.
    if (StringUtil.isEmpty(referenceText)) return Collections.emptyList();
    return resolveModuleReference(referenceOwner, referenceText);
  }

  @NotNull
  public Collection<PsiElement> resolveModuleReference(@Nullable PsiElement context, @NotNull final String referenceText) {
    if (context == null || StringUtil.isEmpty(referenceText)) return Collections.emptyList();
    // Results are cached on the module context rather than on the referencing element, so every
    // reference in the same file shares one cache.
    final PsiElement moduleContext = getModuleContext(context);
    if (moduleContext == null) {
      return Collections.emptySet();
    }
    // cache resolve of import in file where it was declared
    final Collection<PsiElement> directModules = resolveDirectModules(moduleContext, referenceText);
    // Augmentations are merged against the original context on each call, not against the cache
    // owner.
    return JSFileReferencesUtil.mergeWithAugmentations(context, directModules);
  }

  @NotNull
  public Collection<PsiElement> resolveDirectModules(@NotNull final PsiElement moduleReference) {
    final String referenceText = JSFileReferencesUtil.getReferenceModuleText(moduleReference);
    if (StringUtil.isEmpty(referenceText)) return Collections.emptyList();
    final PsiElement context = getModuleContext(moduleReference);
    if (context == null) {
      return Collections.emptySet();
    }

    return resolveDirectModules(context, referenceText);
  }

  @Nullable
  private static PsiElement getModuleContext(@NotNull final PsiElement moduleReference) {
    final PsiFile containingFile = moduleReference.getContainingFile();
    if (containingFile == null) return null;
    // The original file is used so that a copy of a file maps to the same cache owner as the real
    // one.
    final PsiFile file = containingFile.getOriginalFile();
    if (file instanceof JSFile) return file;

    // external files should be used as 'context' for resolution
    final PsiElement module = ES6PsiUtil.findExternalModule(moduleReference);
    if (module != null) {
      // An external module that is itself a file is also reduced to its original, so cache keys
      // stay stable.
      return module instanceof PsiFile ? ((PsiFile)module).getOriginalFile() : module;
    }
    return file;
  }

  @NotNull
  private Collection<PsiElement> resolveDirectModules(@NotNull final PsiElement element, @NotNull final String quotedRef) {
    // Quotes are removed before lookup, so quoted and unquoted forms of the same specifier reach
    // the same cache entry.
    final String unquotedRef = JSStringUtil.unquoteStringLiteralValue(quotedRef);
    final VirtualFile file = PsiUtilCore.getVirtualFile(element);
    // An element without a virtual file, such as one held only in memory, is resolved fresh on
    // every call.
    if (file == null) return resolveDirectModulesNoCache(element, unquotedRef);
    return JSFileReferencesUtil.isLibraryElement(element) ? getLibraryCachedModules(element, unquotedRef) : getCachedModules(element, unquotedRef);
  }

  private Collection<PsiElement> getCachedModules(@NotNull final PsiElement context, @NotNull final String ref) {
    // The whole map is a cached value on the context and is discarded together when the type
    // invalidation dependency changes, so entries never need to be removed one by one.
    final ConcurrentMap<String, Collection<PsiElement>> map = CachedValuesManager.getCachedValue(context,
                                                                             () -> CachedValueProvider.Result.create(ContainerUtil.newConcurrentMap(),
                                                                                                 JSTypeUtils.getTypeInvalidationDependency()));
    final Collection<PsiElement> elements = map.get(ref);
    if (elements != null) {
      return elements;
    }
    final Collection<PsiElement> newVal = resolveDirectModulesNoCache(context, ref);
    // If two threads miss at once, both resolve, the first store wins, and each thread returns the
    // value it computed itself.
    map.putIfAbsent(ref, newVal);
    return newVal;
  }

  private Collection<PsiElement> getLibraryCachedModules(@NotNull PsiElement element, @NotNull String unquotedRef) {
    final Map<String, CachedValue<Collection<PsiElement>>> map = getLibraryFilesMap(element);
    return getLibraryCachedValue(element, unquotedRef, map).getValue();
  }

  @NotNull
  private CachedValue<Collection<PsiElement>> getLibraryCachedValue(@NotNull final PsiElement context,
                                                                                                  @NotNull final String unquotedRef,
                                                                                                  @NotNull final Map<String, CachedValue<Collection<PsiElement>>> map) {
    final CachedValue<Collection<PsiElement>> value = map.get(unquotedRef);
    if (value != null) return value;

    final CachedValue<Collection<PsiElement>> newValue = createLibraryCachedValueForText(context, unquotedRef);
    // The entry that won the race is returned, so all callers share one CachedValue instance for a
    // given text.
    final CachedValue<Collection<PsiElement>> prev = map.putIfAbsent(unquotedRef, newValue);
    return prev != null ? prev : newValue;

  }

  @NotNull
  private CachedValue<Collection<PsiElement>> createLibraryCachedValueForText(@NotNull final PsiElement context,
                                                                              @NotNull final String unquotedRef) {
    return CachedValuesManager.getManager(context.getProject()).createCachedValue(() -> {
      // The resolution runs inside the provider, so it is computed lazily on the first getValue
      // and again after each invalidation.
      final Collection<PsiElement> elements = resolveDirectModulesNoCache(context, unquotedRef);
      final ProjectFileIndex index = myProjectRoot.getFileIndex();
      final VirtualFile file = PsiUtilCore.getVirtualFile(context);
      // Capacity leaves room for the two fixed dependencies plus one per resolved element.
      List<Object> deps = new ArrayList<>(elements.size() + 2);
      deps.add(file);
      deps.add(VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
      boolean allResolveResultsFromLibrary = true;
      // Narrow dependencies are kept only while every result is a JSFile that lies in a library or
      // an excluded root. The first result that fails this check stops the loop and falls back to
      // the broad type dependency. For example, results of two library files give the dependencies
      // context file, VFS structure marker, file A and file B.
      for (PsiElement element : elements) {
        if (element instanceof JSFile) {
          final VirtualFile curr = PsiUtilCore.getVirtualFile(element);
          if (curr != null && (index.isInLibrary(curr) || index.isExcluded(curr))) {
            deps.add(element);
            continue;
          }
        }
        allResolveResultsFromLibrary = false;
        break;
      }
      // An empty result leaves the flag true, so it depends only on the context file and VFS
      // structure changes.
      if (allResolveResultsFromLibrary) {
        return CachedValueProvider.Result.create(elements, deps.toArray());
      }
      return CachedValueProvider.Result.create(elements, JSTypeUtils.getTypeInvalidationDependency());
    }, false);
  }

  @NotNull
  private Map<String, CachedValue<Collection<PsiElement>>> getLibraryFilesMap(@NotNull final PsiElement context) {
    SoftReference<Map<String, CachedValue<Collection<PsiElement>>>> data = context.getUserData(KEY);
    // deref yields null both when no map was stored yet and when the collector cleared it. In
    // either case a fresh map is created and stored.
    Map<String, CachedValue<Collection<PsiElement>>> result = SoftReference.deref(data);
    if (result != null) return result;
    result = ContainerUtil.newConcurrentMap();
    // Concurrent callers may each create and store a map, and the last stored one is what later
    // calls find.
    context.putUserData(KEY, new SoftReference<>(result));
    return result;
  }

  @NotNull
  private Collection<PsiElement> resolveDirectModulesNoCache(@NotNull PsiElement context, @NotNull String unquotedRef) {
    // All three cache paths end here, so a change to how modules are located takes effect
    // everywhere.
    return JSFileReferencesUtil.INSTANCE.calculateMainModules(context, unquotedRef);
  }
}
