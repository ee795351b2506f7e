/*
 * Hands out per-project caches and ProcessingContext objects for JavaScript and TypeScript type
 * comparison. Three cached values (a plain comparing cache, a separate subtyping cache and a
 * resolved-type-id cache) are rebuilt as new empty objects whenever the type invalidation
 * dependency changes. The static helpers build contexts that carry the matching cache and the
 * strict-null-checks flag, plus optional call-environment and subtyping flags. In dumb mode or for
 * the default project no cache is handed out, and callers get a bare context or an uncached record
 * type instead.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeComparingContextService {

  @NotNull
  public static JSTypeComparingContextService getService(@NotNull Project project) {
    return ServiceManager.getService(project, JSTypeComparingContextService.class);
  }

  /**
   * Context key for the file's strictNullChecks setting; it is set only together with
   * TYPE_COMPARATOR.
   */
  public static final Key<Boolean> NULL_CHECKS = Key.create("js.type.comparison.null.checks");
  public static final Key<JSTypeComparingCache> TYPE_COMPARATOR = Key.create("js.type.comparator.cache");

  @NotNull
  private final CachedValue<JSTypeComparingCache> myCachedContext;
  @NotNull
  private final CachedValue<JSTypeComparingCache> mySubtypingCachedContext;
  @NotNull
  private final CachedValue<JSResolvedTypeIdCache> myRecordTypesCache;

  /**
   * Plain and subtyping comparisons get separate cache instances, so results stored under one
   * relation are never read back under the other.
   */
  public JSTypeComparingContextService(@NotNull Project project) {
    myCachedContext = buildCache(project);
    mySubtypingCachedContext = buildCache(project);
    myRecordTypesCache = CachedValuesManager.getManager(project).createCachedValue(
      () -> CachedValueProvider.Result.create(new JSResolvedTypeIdCache(), JSTypeUtils.getTypeInvalidationDependency()),
      false);
  }

  @NotNull
  private static CachedValue<JSTypeComparingCache> buildCache(@NotNull Project project) {
    return CachedValuesManager.getManager(project).createCachedValue(
      () -> CachedValueProvider.Result.create(new JSTypeComparingCache(), JSTypeUtils.getTypeInvalidationDependency()), false);
  }

  @Nullable
  public static JSTypeComparingCache getComparingCache(@NotNull Project project, boolean subtyping) {
    if (DumbService.isDumb(project) || project.isDefault()) {
      return null;
    }

    JSTypeComparingContextService service = getService(project);
    return subtyping ? service.getSubtypingComparingCache() : service.getComparingCache();
  }

  @NotNull
  private JSTypeComparingCache getComparingCache() {
    return myCachedContext.getValue();
  }

  @NotNull
  private JSTypeComparingCache getSubtypingComparingCache() {
    return mySubtypingCachedContext.getValue();
  }

  @NotNull
  public JSResolvedTypeIdCache getResolvedTypeIdCacheCache() {
    return myRecordTypesCache.getValue();
  }

  @NotNull
  public static JSRecordType buildRecordType(@NotNull JSType type) {
    // Falls back to building the record type without the id cache when the source element is
    // missing or invalid, or the project is dumb or default.
    PsiElement source = type.getSource().getSourceElement();
    if (source == null || !source.isValid()) {
      return TypeScriptTypeParser.buildResolvedType(ContainerUtil.emptyList(), type);
    }
    Project project = source.getProject();
    if (DumbService.isDumb(project) || project.isDefault()) {
      return TypeScriptTypeParser.buildResolvedType(ContainerUtil.emptyList(), type);
    }
    JSTypeComparingContextService service = getService(project);
    return service.getResolvedTypeIdCacheCache().buildRecordType(type, source);
  }

  @NotNull
  public static ProcessingContext getProcessingContextWithCallEnvironment(@Nullable PsiElement element) {
    // Uses the plain (non-subtyping) cache and then marks the context as a call environment.
    ProcessingContext context = getProcessingContextWithCache(element, false);
    context.put(JSTypeBaseImpl.CALL_ENV_KEY, true);
    return context;
  }

  @NotNull
  public static ProcessingContext getProcessingContextWithCache(@Nullable PsiElement element) {
    return getProcessingContextWithCache(element, false);
  }

  @NotNull
  private static ProcessingContext getProcessingContextWithCache(@Nullable PsiElement element, boolean subTyping) {
    ProcessingContext processingContext = new ProcessingContext();
    // A null or invalid element yields an empty context with no cache and no null-checks flag.
    if (element == null || !element.isValid()) {
      return processingContext;
    }

    JSTypeComparingCache cache = getComparingCache(element.getProject(), subTyping);
    if (cache != null) {
      processingContext.put(TYPE_COMPARATOR, cache);
      processingContext.put(NULL_CHECKS, TypeScriptConfigUtil.strictNullChecks(element));
    }

    return processingContext;
  }

  public static ProcessingContext getSubtypingProcessingContext(@NotNull PsiElement element) {
    ProcessingContext context = getProcessingContextWithCache(element, true);
    // The subtyping flag is set even when no cache could be attached, e.g. in dumb mode.
    context.put(JSTypeComparingCache.SUBTYPING_CONTEXT, true);
    return context;
  }

  /**
   * Checks whether the context compares on subtyping relation (sub) less (<) (super).
   */
  public static boolean isSubtyping(@Nullable ProcessingContext processingContext) {
    return processingContext != null &&
           processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) == Boolean.TRUE;
  }

  @NotNull
  public static ProcessingContext setCallEnvironment(@NotNull ProcessingContext context, boolean isCall) {
    Boolean isCallOld = context.get(JSTypeBaseImpl.CALL_ENV_KEY);
    // No change when the state already matches: absent with isCall false, or stored value equal to
    // isCall, e.g. stored true and isCall true returns the context untouched.
    if (isCallOld == null && !isCall || isCallOld != null && isCallOld == isCall) {
      return context;
    }
    // False is stored as null, so "not a call" is kept as a missing entry rather than
    // Boolean.FALSE.
    context.put(JSTypeBaseImpl.CALL_ENV_KEY, isCall ? true : null);
    // reset previous environment's comparison result
    context.put(JSTypeComparingCache.CONTEXT_MAP_KEY, null);
    return context;
  }
}
