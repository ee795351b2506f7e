/*
 * Resolves TypeScript qualified names against a PSI context by handing the lookup to
 * TypeScriptQualifiedNameResolver and wrapping the hits in a JSTypeResolveResult. Each public
 * override picks a StrictKind and whether augmentations count, then funnels into one
 * resolveNameImpl. That method skips caching when the name's first segment matches a local class
 * or the kind is OBJECTS_WITH_FIELDS. Otherwise it memoises results per export scope in a
 * soft-valued concurrent map stored under SCOPES_CACHE and rebuilt on type invalidation.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

public class TypeScriptImportHandler extends JSImportHandler {
  /**
   * Single shared handler; the constructor is protected, so subclasses can still be created.
   */
  private static final TypeScriptImportHandler INSTANCE = new TypeScriptImportHandler();

  protected TypeScriptImportHandler() {
  }

  public static TypeScriptImportHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public String getQualifiedNameResolvedType(@NotNull String type, @NotNull PsiElement context) {
    // Uses containers and types without augmentations and keeps only the name, which is the input
    // name itself when nothing resolves.
    return resolveNameImpl(type, context, TypeScriptQualifiedNameResolver.StrictKind.CONTAINERS_AND_TYPES, false)
      .getQualifiedName();
  }

  @Override
  public JSTypeResolveResult resolveMainElementName(@NotNull String type,
                                                    @NotNull PsiElement context,
                                                    @NotNull JSContext jsContext) {
    // An INSTANCE context narrows the lookup to types only; any other context also accepts
    // containers. Augmentations are included either way.
    return resolveNameImpl(type, context,
                           jsContext == JSContext.INSTANCE
                           ? TypeScriptQualifiedNameResolver.StrictKind.TYPES
                           : TypeScriptQualifiedNameResolver.StrictKind.CONTAINERS_AND_TYPES, true);
  }

  @Override
  public JSTypeResolveResult resolveTypeName(@NotNull String type, @NotNull PsiElement context) {
    return resolveNameImpl(type, context, true);
  }

  @Override
  @NotNull
  public JSTypeResolveResult resolveName(@NotNull String type, @NotNull PsiElement source) {
    return resolveNameImpl(type, source, false);
  }

  @NotNull
  @Override
  public Collection<? extends PsiElement> resolveObjectOrTypeName(@NotNull String type, @NotNull PsiElement context) {
    // Builds a resolver directly, so neither the TypeScript dialect check nor the cache applies
    // here.
    return new TypeScriptQualifiedNameResolver(context, true).resolveQualifiedName(type);
  }

  private JSTypeResolveResult resolveNameImpl(@NotNull String qualifiedName, @NotNull PsiElement sourceRaw, boolean typeContext) {
    // True maps to CONTAINERS_AND_TYPES and false to OBJECTS; both variants include augmentations.
    return resolveNameImpl(qualifiedName, sourceRaw,
                           typeContext ? TypeScriptQualifiedNameResolver.StrictKind.CONTAINERS_AND_TYPES : TypeScriptQualifiedNameResolver.StrictKind.OBJECTS,
                           true);
  }

  @NotNull
  protected JSTypeResolveResult resolveNameImpl(@NotNull String qualifiedName,
                                                @NotNull PsiElement sourceRaw,
                                                @NotNull TypeScriptQualifiedNameResolver.StrictKind typeContext,
                                                boolean includeAugmentations) {
    // Outside TypeScript, the name comes back unchanged with no resolved elements.
    if (!DialectDetector.isTypeScript(sourceRaw)) {
      return new JSTypeResolveResult(qualifiedName, null);
    }
    final JSQualifiedNameImpl qName = JSQualifiedNameImpl.fromQualifiedName(qualifiedName);
    // Only the topmost segment is checked against local classes.
    String firstSegment = JSQualifiedNameImpl.getTopmostParent(qName);
    Collection<JSQualifiedNamedElement> localClasses = TypeScriptQualifiedNameResolver.getLocalClassesForName(firstSegment, sourceRaw);

    // These lookups run against sourceRaw itself with local classes allowed and are never stored,
    // so they bypass the per-scope cache.
    if (!localClasses.isEmpty() || typeContext == TypeScriptQualifiedNameResolver.StrictKind.OBJECTS_WITH_FIELDS) {
      return getResultWithoutCache(qualifiedName, sourceRaw, typeContext, includeAugmentations, true);
    }

    // Cache entries live on the export scope, or on the element itself when it has none, so every
    // element in one scope shares them.
    PsiElement sourceElement = getSourceElement(sourceRaw);
    // Each rebuild starts from an empty map that lasts until the type invalidation dependency
    // changes. Soft values let single entries be reclaimed under memory pressure.
    final CachedValueProvider<ConcurrentMap<NamespaceId, JSTypeResolveResult>> resultProvider =
      () -> CachedValueProvider.Result.create(ContainerUtil.createConcurrentSoftValueMap(), JSTypeUtils.getTypeInvalidationDependency());
    // The key holds all three inputs, so the same name resolved under a different kind or
    // augmentation setting gets its own entry.
    NamespaceId namespaceId = new NamespaceId(qualifiedName, typeContext, includeAugmentations);
    ConcurrentMap<NamespaceId, JSTypeResolveResult> cache = CachedValuesManager.getCachedValue(sourceElement, SCOPES_CACHE, resultProvider);

    JSTypeResolveResult result = cache.get(namespaceId);
    if (result != null) {
      return result;
    }

    // Resolution runs against the scope element with local classes disallowed, so the stored
    // result does not depend on where in the scope the request came from.
    result = getResultWithoutCache(qualifiedName, sourceElement, typeContext, includeAugmentations, false);
    // Concurrent callers may compute the same key; the first stored value wins, while this caller
    // still returns the value it computed.
    cache.putIfAbsent(namespaceId, result);
    return result;
  }

  @NotNull
  private static JSTypeResolveResult getResultWithoutCache(@NotNull String qualifiedName,
                                                           @NotNull PsiElement sourceElement,
                                                           @NotNull TypeScriptQualifiedNameResolver.StrictKind typeContext,
                                                           boolean includeAugmentations,
                                                           boolean allowLocalClasses) {
    TypeScriptQualifiedNameResolver resolver =
      new TypeScriptQualifiedNameResolver(sourceElement, typeContext, includeAugmentations, allowLocalClasses);
    Collection<? extends PsiElement> elements = resolver.resolveQualifiedName(qualifiedName);
    // An empty hit list keeps the requested name and reports no elements.
    if (elements.isEmpty()) {
      return new JSTypeResolveResult(qualifiedName, null);
    }
    else {
      String resolvedName = getQualifiedName(elements);
      return new JSTypeResolveResult(resolvedName, elements);
    }
  }

  @NotNull
  private static String getQualifiedName(@NotNull Collection<? extends PsiElement> elements) {
    // The first qualified-named element not from an augmentation module supplies the name. For
    // example, an augmentation hit followed by the declaring element yields the declaring
    // element's name.
    for (PsiElement element : elements) {
      if (element instanceof JSQualifiedNamedElement && !TypeScriptPsiUtil.isFromAugmentationModule(element)) {
        return StringUtil.notNullize(((JSQualifiedNamedElement)element).getQualifiedName());
      }
    }

    // Fallback when every named hit comes from augmentations: the first element's name, or an
    // empty string if that element has no qualified name.
    PsiElement element = ContainerUtil.getFirstItem(elements);
    return element instanceof JSQualifiedNamedElement ? StringUtil.notNullize(((JSQualifiedNamedElement)element).getQualifiedName()) : "";
  }

  @NotNull
  private static PsiElement getSourceElement(@NotNull PsiElement sourceRaw) {
    JSElement exportScope = ES6PsiUtil.getNonStrictExportScope(sourceRaw);
    // Without an export scope, the raw element serves as the cache holder.
    return exportScope != null ? exportScope : sourceRaw;
  }

  /**
   * Cache key with value equality over name, kind and augmentation flag; hashCode uses the same
   * three fields so map lookups agree with equals.
   */
  protected static final class NamespaceId {
    @NotNull private final String myName;
    @NotNull private final TypeScriptQualifiedNameResolver.StrictKind myContext;
    private final boolean myAugmentations;

    private NamespaceId(@NotNull String qName,
                        @NotNull TypeScriptQualifiedNameResolver.StrictKind typeContext,
                        boolean includeAugmentations) {
      myName = qName;
      myContext = typeContext;
      myAugmentations = includeAugmentations;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      NamespaceId that = (NamespaceId)o;
      return myAugmentations == that.myAugmentations &&
             Objects.equals(myName, that.myName) &&
             myContext == that.myContext;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myName, myContext, myAugmentations);
    }
  }

  /**
   * User-data key under which the per-scope result map is cached on the scope element.
   */
  public static final Key<CachedValue<ConcurrentMap<NamespaceId, JSTypeResolveResult>>> SCOPES_CACHE = Key.create("ts.scopes.cache");
}
