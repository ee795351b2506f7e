/*
 * Resolves TypeScript qualified names to indexed declarations, choosing each search scope from the
 * place: the tsconfig-based resolve scope for TypeScript, or the resolve scope combined with
 * predefined JavaScript library files otherwise. Results of config-filtered and global lookups are
 * cached per containing file in name-keyed maps, which are dropped when the type invalidation
 * dependency changes. Global lookups read the global qualified element stub index by the hash of
 * the name, with an id filter taken from the scope. Scopes built by intersectWithJSLibraryScope
 * are GlobalSearchScopeWithIdFilter instances, which processElementByQName leaves free of the
 * TypeScript file-type restriction.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSGlobalQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IdFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptClassResolver extends JSClassResolver {

  /**
   * Each cached map starts empty and is filled lazily by callers; its values are soft, so
   * collections may be reclaimed under memory pressure and then recomputed on the next miss.
   */
  private static final CachedValueProvider<Map<String, Collection<JSQualifiedNamedElement>>> MAP_PROVIDER =
    () -> CachedValueProvider.Result.create(ContainerUtil.createConcurrentSoftValueMap(), JSTypeUtils.getTypeInvalidationDependency());

  /**
   * Config-filtered and global results use separate keys, so the same name cached by both lookups
   * on one file never collides.
   */
  private static final Key<CachedValue<Map<String, Collection<JSQualifiedNamedElement>>>> CACHE_QUALIFIED_KEY =
    Key.create("ts.class.resolve");

  private static final Key<CachedValue<Map<String, Collection<JSQualifiedNamedElement>>>> CACHE_GLOBAL_KEY =
    Key.create("ts.global.resolve");

  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static TypeScriptClassResolver INSTANCE = null;

  protected TypeScriptClassResolver() {
  }

  public static TypeScriptClassResolver getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new TypeScriptClassResolver();
    }
    return INSTANCE;
  }

  @Override
  public PsiElement findClassByQName(@NotNull final String link, @NotNull final PsiElement context) {
    // Uses the project's JavaScript index, the context's resolve scope and the TypeScript dialect.
    return findClassByQName(link, JavaScriptIndex.getInstance(context.getProject()), JSResolveUtil.getResolveScope(context), DialectOptionHolder.TS);
  }

  @NotNull
  public Collection<JSQualifiedNamedElement> findElementsByQNameFilteredByConfig(final @NotNull String qName, @NotNull final PsiElement place) {
    // Without a containing file there is nothing to attach a cache to, so the lookup below runs
    // uncached.
    final PsiFile parentFile = place.getContainingFile();
    if (parentFile != null) {
      final Map<String, Collection<JSQualifiedNamedElement>> map = getMapForKey(CACHE_QUALIFIED_KEY, parentFile);
      Collection<JSQualifiedNamedElement> elements = map.get(qName);

      // Null means the name was never looked up; an empty collection is cached as well, so a name
      // that found nothing is not searched again until invalidation.
      if (elements == null) {
        elements = findElementsByQName(qName, TypeScriptConfigService.Provider.getConfigResolveScope(place), place.getProject());
        // putIfAbsent keeps whatever another thread stored first, while this call still returns
        // its own freshly computed collection.
        map.putIfAbsent(qName, elements);
      }
      return elements;
    }

    return findElementsByQName(qName, TypeScriptConfigService.Provider.getConfigResolveScope(place), place.getProject());
  }

  @NotNull
  private static Map<String, Collection<JSQualifiedNamedElement>> getMapForKey(@NotNull final Key<CachedValue<Map<String, Collection<JSQualifiedNamedElement>>>> key, @NotNull final PsiFile parentFile) {
    // The same provider serves both keys, so each key gets its own independent map on each file.
    return CachedValuesManager.getManager(parentFile.getProject()).getCachedValue(parentFile, key, MAP_PROVIDER, false);
  }

  @Override
  public boolean processElementByQName(@NotNull String qName, @NotNull GlobalSearchScope scope, @NotNull Project project,
                                       @NotNull Processor<? super JSQualifiedNamedElement> processor) {
    // Plain scopes are limited to TypeScript file types; a GlobalSearchScopeWithIdFilter passes
    // through unchanged so its JavaScript library files stay searchable.
    if (!(scope instanceof GlobalSearchScopeWithIdFilter)) {
      scope = GlobalSearchScope.getScopeRestrictedByFileTypes(scope, TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY);
    }
    return super.processElementByQName(qName, scope, project, processor);
  }

  /**
   * Collects namespace members of qName within the place's resolve scope, skipping files that are
   * CommonJS modules.
   */
  public Collection<JSPsiElementBase> findChildren(@NotNull String qName, @NotNull PsiElement place) {
    GlobalSearchScope baseResolveScope = JSResolveUtil.getResolveScope(place);
    final Project project = place.getProject();

    // resolve scope without CommonJS module files
    final GlobalSearchScope scopeWithOutModules =
      new DelegatingGlobalSearchScope(baseResolveScope) {
      @Override
      public boolean contains(@NotNull final VirtualFile file) {
        // Files outside the base scope are rejected before the comparatively costly PSI lookup.
        if (!super.contains(file)) {
          return false;
        }
        final PsiFile currentFile = PsiManager.getInstance(project).findFile(file);
        // A file that is not a JSFile, including when findFile returns null, is kept; only JS
        // files flagged as CommonJS modules are excluded.
        return !(currentFile instanceof JSFile) || !((JSFile)currentFile).isCommonJSModule();
      }
    };
    return findNamespaceMembers(qName, scopeWithOutModules);
  }

  @Override
  protected PsiElement doFindClassByQName(@NotNull String link,
                                          JavaScriptIndex index,
                                          GlobalSearchScope searchScope,
                                          boolean allowFileLocalSymbols,
                                          @NotNull DialectOptionHolder dialect
  ) {
    // This resolver does no lookup at this level and returns null for every link.
    return null;
  }

  @Nullable
  public JSClass findAnyClassByQName(@NotNull String qName, @NotNull final GlobalSearchScope scope) {
    final Collection<JSClass> classes = findClassesByQName(qName, scope);
    // Takes whichever class the collection yields first, so with several matches the choice
    // follows iteration order; null when nothing matches.
    return classes.isEmpty() ? null : classes.iterator().next();
  }

  @NotNull
  public List<JSClass> findObjectClasses(final JSClass scopeElement) {
    // Searches for classes named "Object" in the resolve scope of scopeElement.
    return findClassesByQName("Object", JSResolveUtil.getResolveScope(scopeElement));
  }

  @NotNull
  public Collection<JSQualifiedNamedElement> findGlobalElementsByQName(@NotNull String qName, @NotNull PsiElement context) {
    final PsiFile parentFile = context.getContainingFile();
    // Without a containing file nothing can be cached, so an empty set is returned.
    if (parentFile == null) return Collections.emptySet();
    final Map<String, Collection<JSQualifiedNamedElement>> map = getMapForKey(CACHE_GLOBAL_KEY, parentFile);
    Collection<JSQualifiedNamedElement> elements = map.get(qName);

    // A cached entry, even an empty one, is returned without searching again.
    if (elements != null) return elements;

    final GlobalSearchScope scope = getGlobalTypeScriptScopeForJsOrTs(context);
    elements = findGlobalElementsByQName(qName, scope);

    // For TypeScript places an empty result from the config scope falls back to the broader
    // resolve scope; non-TypeScript places keep the library-limited result.
    if (elements.isEmpty() && DialectDetector.isTypeScript(context)) {
      elements = findGlobalElementsByQName(qName, JSResolveUtil.getResolveScope(context));
    }

    // The fallback result, if one ran, is what gets cached under qName.
    map.putIfAbsent(qName, elements);
    return elements;
  }

  @NotNull
  public Collection<JSQualifiedNamedElement> findGlobalElementsByQName(@NotNull String qName,
                                                                       @NotNull GlobalSearchScope scope) {
    // The collecting processor accepts every element the index reports, so all matches are
    // gathered.
    final CommonProcessors.CollectProcessor<JSQualifiedNamedElement> processor = new CommonProcessors.CollectProcessor<>();
    processGlobalElementsByQName(qName, scope, processor);
    return processor.getResults();
  }

  @NotNull
  public Collection<JSElement> findAllGlobalElements(@NotNull Project project, @NotNull PsiElement place) {
    final GlobalSearchScope scope = getGlobalTypeScriptScopeForJsOrTs(place);
    final IdFilter idFilter = getFilterFromScope(scope);
    // Uses the same scope choice as the place-based global lookup, with the id filter derived from
    // that scope.
    return StubIndex.getElements(JSNamespaceMembersIndex.KEY, "", project, scope, idFilter, JSElement.class);
  }

  public void processGlobalElementsByQName(@NotNull String qName,
                                           @NotNull GlobalSearchScope scope,
                                           @NotNull Processor<? super JSQualifiedNamedElement> processor) {
    final Project project = scope.getProject();
    // Precondition: the scope must be tied to a project.
    assert project != null;
    final IdFilter idFilter = getFilterFromScope(scope);
    // The index is keyed by qName.hashCode() rather than by the string, and the scope's id filter
    // narrows which files are visited.
    StubIndex.getInstance().processElements(JSGlobalQualifiedElementIndex.KEY, qName.hashCode(), project, scope, idFilter, JSQualifiedNamedElement.class,
                                            processor);
  }

  @NotNull
  public static GlobalSearchScope getGlobalTypeScriptScopeForJsOrTs(@NotNull final PsiElement place) {
    if (!DialectDetector.isTypeScript(place)) {
      // intersect the resolve scope with the predefined JS library files
      return intersectWithJSLibraryScope(JSResolveUtil.getResolveScope(place));
    }
    // TypeScript places use the tsconfig-based scope unchanged.
    return TypeScriptConfigService.Provider.getConfigResolveScope(place);
  }

  @NotNull
  public static GlobalSearchScope intersectWithJSLibraryScope(@NotNull GlobalSearchScope scope) {
    // Copied into a HashSet so provider files merged in below add no duplicates.
    final Set<VirtualFile> allJsFiles = new HashSet<>(JSCorePredefinedLibrariesProvider.getJavaScriptPredefinedLibraryFiles());
    for (JSPredefinedLibraryProvider provider : JSPredefinedLibraryProvider.EP_NAME.getExtensions()) {
      allJsFiles.addAll(provider.getFilesForGlobalsProcessing());
    }
    // The base scope and combined library files are wrapped in GlobalSearchScopeWithIdFilter, the
    // type processElementByQName checks for.
    return new GlobalSearchScopeWithIdFilter(scope, allJsFiles);
  }
}
