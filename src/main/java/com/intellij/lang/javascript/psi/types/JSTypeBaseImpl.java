/*
 * Base class for type objects of the three source languages (TS, AS, JS). It holds the type's
 * source and builds a resolved identity that keys per-type caches. It also runs the shared
 * algorithms for type text, assignability, equivalence, substitution, record-type conversion,
 * hierarchy transformation and function-type lookup. Public final entry points handle
 * cancellation, recursion guards and caching, then delegate to protected hooks that subclasses
 * override (buildTypeTextImpl, isEquivalentToWithSameClass, substituteImpl, copyTypeHierarchy,
 * asRecordTypeNoCache, getFunctionTypesImpl). Caches live either in the ProcessingContext passed
 * through one comparison or in a project-level cache reached through JSResolvedTypeIdImpl, which
 * is rebuilt when the PSI modification count changes.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSOverflowTypeTextStringBuilder;
import com.intellij.lang.javascript.psi.JSPresentableTypeTextStringBuilder;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeTextStringBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSEvaluatorComplexityTracker;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.StackOverflowPreventedException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSTypeBaseImpl implements JSType {
  /**
   * The key of the cached result of {@link #substitute(JSTypeSubstitutionContext)}.
   */
  protected static final LocalTypeKey SUBSTITUTE = JSType.createLocalTypeKey("JSTypeBaseImpl.substitute");

  /**
   * The key of the cached complete substitution of a type that substitutes its parts itself.
   */
  protected static final LocalTypeKey SUBSTITUTE_COMPLETE = JSType.createLocalTypeKey("JSTypeBaseImpl.substituteComplete");

  /**
   * Flag carried in a ProcessingContext; it is one of the keys kept by
   * copyProcessingContextWithoutComparingCache.
   */
  public static final Key<Boolean> CALL_ENV_KEY = Key.create("js.type.is.call.env");
  /**
   * When TRUE in the context and resolving is allowed, isEquivalentTo first substitutes code-based
   * types on both sides and restarts the comparison on the results.
   */
  public static final Key<Boolean> EQ_EVALUATED = Key.create("eq.evaluated");

  /**
   * Per-context memo of equivalence results for composite types: the outer map is keyed by this
   * type, the inner map by the other type. The resolving and non-resolving checks use separate
   * keys so their answers never mix.
   */
  private static final Key<Map<JSType, Map<JSType, Boolean>>> IS_EQUIVALENT_TO_CACHE_KEY =
    Key.create("js.type.isEquivalentTo.WithSameClass");
  private static final Key<Map<JSType, Map<JSType, Boolean>>> IS_EQUIVALENT_TO_CACHE_KEY_RESOLVED =
    Key.create("js.type.resolved.isEquivalentTo.WithSameClass");
  /**
   * Key for the record-type cache, used only when useCacheForRecordType returns true.
   */
  private static final JSType.LocalTypeKey RECORD_TYPE_CACHE = JSType.createLocalTypeKey("js.record.type.cache.base");
  /**
   * Resolved ids already entered by getFunctionTypes within one context; meeting an id a second
   * time stops the recursion.
   */
  protected static final Key<Set<JSResolvedTypeId>> VISITED_TYPES = Key.create("js.type.visited.set");

  /**
   * Static switch shared by all instances. While it is true, asRecordType throws for every type
   * except static-context JSTypeImpl.
   */
  private static boolean ASSERT_ON_RECORD_TYPE_USAGE = false;

  /**
   * Only these context keys survive copyProcessingContextWithoutComparingCache; anything else,
   * such as the comparator cache or equivalence memos, is dropped from the copy.
   */
  private static final Key<?>[] IDS = new Key<?>[] {
    CALL_ENV_KEY,
    JSTypeComparingCache.SUBTYPING_CONTEXT,
    JSGenericTypesEvaluator.ourGenericArgumentsMapKey,
    JSGenericTypesEvaluator.ourHadContravariantGenerics,
    JSRecursiveTypeUtil.ASSIGNABLE_KEY,
    JSTypeComparingContextService.NULL_CHECKS
  };

  /**
   * Lazily built identity that is replaced whenever the modification count differs. It is volatile
   * so a key published by one thread is seen by others; concurrent callers may each build one, and
   * the field keeps the last write.
   */
  private @Nullable volatile JSResolvedTypeIdImpl myResolvedKey;

  @NotNull private final JSTypeSource mySource;

  /**
   * Sentinel a transformation returns to mean keep this node exactly as it is, without copying its
   * nested types; see transformTypeOrCopyWithTransformation.
   */
  @NotNull
  public static JSType getSelfNoTransformationType() {
    @NotNull JSType type = Holder.SELF_NO_TRANSFORMATION;
    return type;
  }

  /**
   * Sentinel stored in the SUBSTITUTE cache to record a null substitution result;
   * substitute(context) maps it back to null.
   */
  @NotNull
  public static JSType getNullType() {
    @NotNull JSType type = Holder.NULL_TYPE;
    return type;
  }

  /**
   * Enables the record-type assertion until parentDisposable is disposed. The flag is a plain
   * static, so it affects every thread, and the first disposal clears it even if several callers
   * enabled it.
   */
  public static void assertOnRecordTypeUsage(@NotNull Disposable parentDisposable) {
    ASSERT_ON_RECORD_TYPE_USAGE = true;
    Disposer.register(parentDisposable, new Disposable() {
      @Override
      public void dispose() {
        ASSERT_ON_RECORD_TYPE_USAGE = false;
      }
    });
  }

  /**
   * Copies only the keys in IDS into a new context, so the copy starts without any comparing cache
   * or equivalence memo; null input returns null, as the contract states.
   */
  @Contract("!null->!null")
  public static ProcessingContext copyProcessingContextWithoutComparingCache(@Nullable ProcessingContext context) {
    if (context == null) return null;
    ProcessingContext newContext = new ProcessingContext();
    for (Key<?> id : IDS) {
      Object value = context.get(id);
      if (value != null) {
        newContext.put(id, value);
      }
    }
    return newContext;
  }

  protected JSTypeBaseImpl(@NotNull JSTypeSource source) {
    mySource = source;
  }

  /**
   * Looks the value up under cacheKey through the resolved id (which computes it directly when the
   * id cannot be cached); a null from the factory makes this type the result.
   */
  @Override
  @NotNull
  public final JSType getLocalCachedType(@NotNull Supplier<? extends @Nullable JSType> factory, @NotNull JSType.LocalTypeKey cacheKey) {
    @NotNull JSResolvedTypeIdImpl id = getResolvedTypeId();
    JSType type = id.getLocalCachedValue(cacheKey, factory);
    @NotNull JSType result = type == null ? this : type;
    return result;
  }

  @Override
  @NotNull
  public final String getTypeText() {
    @NotNull String result = JSType.super.getTypeText();
    return result;
  }

  @Override
  @NotNull
  public final String getResolvedTypeText() {
    @NotNull String result = JSType.super.getResolvedTypeText();
    return result;
  }

  /**
   * The presentable format gets the presentable builder and every other format the overflow
   * builder. Passing fromTypeText=true makes a failure rethrow instead of calling getTypeText
   * again, which would loop.
   */
  @Override
  @NotNull
  public String getTypeText(@NotNull TypeTextFormat format) {
    JSTypeTextStringBuilder textBuilder;
    switch (format) {
      case PRESENTABLE -> textBuilder = new JSPresentableTypeTextStringBuilder();
      default -> textBuilder = new JSOverflowTypeTextStringBuilder();
    }
    buildTypeTextInner(format, textBuilder, true);
    return textBuilder.getResult();
  }

  @Override
  public final void buildTypeText(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    buildTypeTextInner(format, builder, false);
  }

  /**
   * If the builder's startProcessType refuses this type, nothing is appended and endProcessType is
   * not called. On IllegalStateException, which the default buildTypeTextImpl throws, a nested
   * build appends the standalone getTypeText(format) text instead. In test mode, or when called
   * from getTypeText itself, the exception propagates.
   */
  private void buildTypeTextInner(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder, boolean fromTypeText) {
    try {
      ProgressManager.checkCanceled();
      if (!builder.startProcessType(this)) {
        return;
      }
      buildTypeTextImpl(format, builder);
      builder.endProcessType(this);
    }
    catch (IllegalStateException e) {
      if (fromTypeText || Holder.TEST_MODE) throw e;
      builder.append(getTypeText(format));
    }
  }

  /**
   * A subclass may instead override getTypeText(TypeTextFormat); buildTypeText then reaches that
   * text through the IllegalStateException fallback in buildTypeTextInner.
   */
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    throw new IllegalStateException("Method buildTypeTextImpl must be implemented");
  }

  @Override
  @NotNull
  public final JSTypeSource getSource() {
    @NotNull JSTypeSource result = mySource;
    return result;
  }

  /**
   * Assignability is read as elementType into this. When a context is given, the outcome is also
   * recorded in that context's assignability chain.
   */
  @Override
  public final boolean isDirectlyAssignableType(@Nullable JSType elementType, @Nullable ProcessingContext processingContext) {
    boolean assignable = isDirectlyAssignableTypeWithCache(elementType, processingContext);
    if (processingContext != null) {
      JSTypesAssignableError.updateAssignableChain(this, elementType, assignable, processingContext);
    }
    return assignable;
  }

  /**
   * A null element counts as assignable. Cheap checks run first. Then both sides are substituted
   * and exotic literals are made canonical; if either side changed, the question is asked again on
   * the expanded types through the public method. Only when both sides are already canonical does
   * the real comparison run, inside computeWithRecursiveTypes keyed by both resolved ids, so
   * cyclic types end instead of recursing forever.
   */
  private boolean isDirectlyAssignableTypeWithCache(@Nullable JSType elementType, @Nullable ProcessingContext processingContext) {
    if (elementType == null) {
      return true;
    }

    if (isDirectAssignableTypeSimple(elementType, processingContext)) {
      return true;
    }

    ProgressManager.checkCanceled();
    // A fresh context gives the recursion guard and caches below somewhere to keep their state for
    // this call.
    if (processingContext == null) {
      processingContext = new ProcessingContext();
    }

    JSType thisType = substitute();
    JSType rType = elementType.substitute();

    JSType expandThis = TypeScriptTypeRelations.getCanonicalTypeForExoticLiterals(thisType);
    JSType expandRType = TypeScriptTypeRelations.getCanonicalTypeForExoticLiterals(rType);

    if (this == expandThis && elementType == expandRType) {
      JSResolvedTypeId thisId = getResolvedTypeId();
      JSResolvedTypeId rTypeId = elementType.getResolvedTypeId();
      ProcessingContext finalProcessingContext = processingContext;
      return JSRecursiveTypeUtil.computeWithRecursiveTypes(thisId, rTypeId, JSRecursiveTypeUtil.ASSIGNABLE_KEY,
                                                           elementType, finalProcessingContext, this::isDirectlyAssignableUnderRecursionProtection);
    }
    else {
      return expandThis.isDirectlyAssignableType(expandRType, processingContext);
    }
  }

  /**
   * Uses the comparator cache if the context has one. A strict cached answer is returned directly;
   * test mode also recomputes it through checkCachedValue. A non-strict answer other than NO_CACHE
   * triggers a real computation, whose result is stored back as strict. With NO_CACHE or no cache,
   * the result is computed and not stored.
   */
  private boolean isDirectlyAssignableUnderRecursionProtection(@NotNull JSType elementType,
                                                               ProcessingContext finalProcessingContext) {
    final JSTypeComparingCache cache = finalProcessingContext.get(JSTypeComparingContextService.TYPE_COMPARATOR);
    if (cache != null) {
      final JSTypeCastUtil.AssignableResult assignableResult = cache.areAssignableTypes(this, elementType, finalProcessingContext);

      if (assignableResult.isStrict()) {
        checkCachedValue(elementType, finalProcessingContext, assignableResult);
        return assignableResult.isAssignable();
      }
      else if (assignableResult != JSTypeCastUtil.AssignableResult.NO_CACHE) {
        boolean result = calculateAssignabilityWithoutCache(elementType, finalProcessingContext);
        cache.putAssignableTypes(this, elementType, finalProcessingContext, JSTypeCastUtil.toStrictAssignable(result));
        return result;
      }
    }
    return calculateAssignabilityWithoutCache(elementType, finalProcessingContext);
  }

  private boolean isDirectAssignableTypeSimple(@NotNull JSType elementType,
                                               @Nullable ProcessingContext processingContext) {
    // In TypeScript only an any target accepts the TS unknown instance; every other target returns
    // false here without further checks.
    if (isTypeScript() && elementType == JSUnknownType.TS_INSTANCE) {
      return this instanceof JSAnyType;
    }

    // An equivalent element is always assignable; resolving during this check is turned off when
    // isEcma is true.
    if (this.isEquivalentTo(elementType, processingContext, !isEcma())) return true;
    // In a subtyping context an any element is rejected unless the equivalence check above already
    // accepted it.
    if (JSTypeComparingContextService.isSubtyping(processingContext) && elementType instanceof JSAnyType) return false;

    return checkAlwaysAssignableType(elementType, processingContext);
  }

  /**
   * Overridable hook; the JavaScript leniency flag is true only when both this type and the
   * element are JavaScript.
   */
  protected boolean checkAlwaysAssignableType(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    return JSTypeCastUtil.isAlwaysAssignableType(elementType, isJavaScript() && elementType.isJavaScript(), processingContext, null);
  }

  /**
   * A fresh object literal is compared with its freshness removed. In TypeScript it must then also
   * pass compareByExcessProperties against this type, so it can fail even when the structural
   * check succeeds.
   */
  private boolean calculateAssignabilityWithoutCache(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    JSFreshObjectLiteralType freshType = elementType instanceof JSFreshObjectLiteralType ? (JSFreshObjectLiteralType)elementType : null;
    if (freshType != null) {
      elementType = ((JSFreshObjectLiteralType)elementType).removeFreshness();
    }
    return isDirectlyAssignableTypeImpl(elementType, processingContext) &&
           (!isTypeScript() || freshType == null || JSTypeCastUtil.compareByExcessProperties(this, freshType));
  }

  /**
   * Runs only in unit-test mode: recomputes assignability on a copy of the context without the
   * comparing cache and compares that with the cached answer.
   */
  private void checkCachedValue(@NotNull JSType elementType,
                                @NotNull ProcessingContext processingContext,
                                @NotNull JSTypeCastUtil.AssignableResult fromCache) {
    if (!Holder.TEST_MODE) return;
    ProcessingContext newContext = copyProcessingContextWithoutComparingCache(processingContext);
    boolean isAssignable = isDirectlyAssignableTypeImpl(elementType, newContext);
    if (fromCache.isAssignable() != isAssignable) {
      String.format("checkCachedValue failed. This: %s;\nElement: %s;\nFrom cache: %s;\nIsAssignable:%s",
                    getTypeText(), elementType.getTypeText(), fromCache, isAssignable);
    }
  }

  /**
   * Default rule: delegates to the shared JSTypeCastUtil logic; subclasses override it to add
   * their own rules.
   */
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    return isDirectlyAssignableTypeCommon(elementType, processingContext).isAssignable();
  }

  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, elementType, processingContext);
  }

  /**
   * Default visitor dispatch. acceptChildren below is empty because the base type has no nested
   * types to visit.
   */
  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeBaseImpl(this);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
  }

  @Nullable
  public final PsiFile getScope() {
    return mySource.getScope();
  }

  /**
   * Maps the source language to the dialect language whose handler factory supplies the type
   * helper; a language outside the three cases leaves language null before the factory lookup.
   */
  @NotNull
  protected final JSTypeHelper getTypeHelper() {
    Language language = null;

    switch (getSource().getLanguage()) {
      case TS:
        language = JavaScriptSupportLoader.TYPESCRIPT;
        break;
      case AS:
        language = JavaScriptSupportLoader.ECMA_SCRIPT_L4;
        break;
      case JS:
        language = JavascriptLanguage.INSTANCE;
        break;
    }

    final JSDialectSpecificHandlersFactory factory = JSDialectSpecificHandlersFactory.forLanguage(language);
    return factory.getTypeHelper();
  }

  @Override
  @Deprecated
  @Nullable
  public JSClass resolveClass() {
    return null;
  }

  /**
   * Plain functions are wrapped in JSCacheableTypeTransformer, so every call ends in the
   * recursive-transformer overload.
   */
  @Override
  @NotNull
  public final JSType transformTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    if (transformation instanceof JSRecursiveTypeTransformer) {
      return transformTypeHierarchy(((JSRecursiveTypeTransformer)transformation));
    }
    JSRecursiveTypeTransformer transformer = new JSCacheableTypeTransformer(transformation);
    return transformTypeHierarchy(transformer);
  }

  /**
   * The transformer decides how to walk the hierarchy and calls
   * transformTypeOrCopyWithTransformation for each node it processes.
   */
  @Override
  @NotNull
  public final JSType transformTypeHierarchy(@NotNull JSRecursiveTypeTransformer transformation) {
    ProgressManager.checkCanceled();
    return transformation.transformRecursive(this, this::transformTypeOrCopyWithTransformation);
  }

  /**
   * Applies the function to this node. A different result replaces the node, except the self
   * sentinel, which keeps this node and skips its children. Getting this back means no change at
   * this level, so copyTypeHierarchy transforms the nested types instead.
   */
  @NotNull
  private JSType transformTypeOrCopyWithTransformation(@NotNull Function<JSType, JSType> transformation) {
    final JSType transformedType = transformation.fun(this);
    if (this != transformedType) {
      if (transformedType == getSelfNoTransformationType()) {
        return this;
      }
      checkUselessCopy(transformation, transformedType);
      return transformedType;
    }
    else {
      final JSType copy = copyTypeHierarchy(transformation);
      checkUselessCopy(transformation, copy);
      return copy;
    }
  }

  /**
   * Test-mode check: a resolved-id caching transformer must not yield a distinct object with the
   * same source and an equal resolved id, since that copy changed nothing.
   */
  private void checkUselessCopy(@NotNull Function<JSType, JSType> transformation,
                                @NotNull JSType result) {
    if (!Holder.TEST_MODE) return;
    if (transformation instanceof JSCacheableTypeTransformerResolvedIdBase &&
        result.getSource() == getSource() && result != this &&
        result.getResolvedTypeId().equals(this.getResolvedTypeId())) {
      Logger.getInstance(this.getClass()).error(
        "Useless type copy " + getTypeText() + ". \nTypes must be the same if there are no changes in nested types.");
    }
  }

  /**
   * Test-mode check that equivalence is symmetric. It re-evaluates with the arguments swapped in a
   * fresh context, applies the same code-based expansion when eqEvaluated, and logs an error on a
   * mismatch.
   */
  private void checkSymmetrical(@NotNull JSType rType, boolean result, boolean eqEvaluated, boolean allowResolve) {
    if (!Holder.TEST_MODE) return;
    final ProcessingContext context = new ProcessingContext();
    JSType thisType = this;
    if (eqEvaluated) {
      context.put(EQ_EVALUATED, Boolean.TRUE);
      thisType = expandCodeBased(thisType);
      rType = expandCodeBased(rType);
    }

    if (result != ((JSTypeBaseImpl)rType).isEquivalentToWithSameClass(thisType, context, allowResolve)) {
      Logger.getInstance(this.getClass()).error(
        "isEquivalentTo must be a symmetrical relation: " + getTypeText() + ", " + rType.getTypeText());
    }
  }

  /**
   * Rebuilds this type with the transformation applied to its nested types; checkUselessCopy
   * expects this type itself back when no nested type changed.
   */
  @NotNull
  protected abstract JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation);

  @NotNull
  private JSType expandAndOptimizeTypeRecursive() {
    final JSType result = substitute(new JSTypeSubstitutionContextImpl());
    JSType type = result == null ? JSAnyType.get(getSource()) : result;

    return type;
  }

  @Override
  public final boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext processingContext) {
    return isEquivalentTo(type, processingContext, true);
  }

  /**
   * Identity is checked first, then null. With EQ_EVALUATED and resolving allowed, code-based
   * types are substituted and the comparison restarts on the results. Otherwise the runtime
   * classes must match exactly, so a subclass never equals its parent. Composite types then
   * consult the per-context memo before calling isEquivalentToWithSameClass and storing its
   * answer.
   */
  @Override
  public final boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    if (this == type) return true;
    if (type == null) return false;

    boolean eqEvaluated = processingContext != null && allowResolve && processingContext.get(EQ_EVALUATED) == Boolean.TRUE;
    if (eqEvaluated) {
      JSType thisType = expandCodeBased(this);
      JSType rType = expandCodeBased(type);
      if (thisType != this || type != rType) {
        return thisType.isEquivalentTo(rType, processingContext, true);
      }
    }

    Class<? extends JSTypeBaseImpl> thisClass = getClass();
    Class<? extends JSType> typeClass = type.getClass();
    if (!thisClass.equals(typeClass)) return false;
    // A context created here is dropped after the call, so the memo only helps callers that pass
    // their own context.
    if (processingContext == null) processingContext = new ProcessingContext();
    Map<JSType, Boolean> equivalentCache = getEqualityMap(processingContext, allowResolve);
    if (equivalentCache != null) {
      Boolean candidate = equivalentCache.get(type);
      if (candidate != null) return candidate;
    }
    ProgressManager.checkCanceled();
    boolean result = isEquivalentToWithSameClass(type, processingContext, allowResolve);
    if (equivalentCache != null) equivalentCache.put(type, result);
    checkSymmetrical(type, result, eqEvaluated, allowResolve);
    return result;
  }

  @NotNull
  private static JSType expandCodeBased(@NotNull JSType type) {
    return type instanceof JSCodeBasedType ? type.substitute() : type;
  }

  /**
   * Only composite structures are memoised. Both map levels are created on first use, and lookups
   * rely on the types' equals and hashCode.
   */
  @Nullable
  private Map<JSType, Boolean> getEqualityMap(@NotNull ProcessingContext processingContext, boolean allowResolve) {
    if (!(this instanceof CompositeStructure)) {
      return null;
    }

    Key<Map<JSType, Map<JSType, Boolean>>> key = allowResolve ? IS_EQUIVALENT_TO_CACHE_KEY_RESOLVED : IS_EQUIVALENT_TO_CACHE_KEY;
    Map<JSType, Map<JSType, Boolean>> typesMap = processingContext.get(key);
    if (typesMap == null) {
      typesMap = new HashMap<>();
      processingContext.put(key, typesMap);
    }
    return typesMap.computeIfAbsent(this, k -> new HashMap<>());
  }

  /**
   * Returns this type when the strictness already matches; otherwise it copies the source with the
   * new flag.
   */
  @Override
  @NotNull
  public final JSType copyWithStrict(final boolean strict) {
    final JSTypeSource source = getSource();
    if (source.isStrict() == strict) {
      return this;
    }

    return withNewSource(JSTypeSourceFactory.copyTypeSource(source, strict));
  }

  @NotNull
  protected abstract JSType copyWithNewSource(@NotNull final JSTypeSource source);

  @Override
  @NotNull
  public final JSType withNewSource(@NotNull final JSTypeSource source) {
    return copyWithNewSource(source);
  }

  /**
   * Every call in this class passes a type of the same runtime class as this one, so
   * implementations may cast it to their own class.
   */
  protected abstract boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve);

  /**
   * While the assertion flag is on, only static-context JSTypeImpl may be converted. The value
   * comes from the resolved-id cache when the subclass opts in, and any non-record value becomes
   * NO_RECORD_TYPE.
   */
  @Override
  @NotNull
  public final JSRecordType asRecordType() {
    if (ASSERT_ON_RECORD_TYPE_USAGE) {
      if (!(this instanceof JSTypeImpl) || ((JSTypeImpl)this).getJSContext() != JSContext.STATIC) {
        throw new AssertionError("Record type must be not used");
      }
    }
    ProgressManager.checkCanceled();
    JSType value = useCacheForRecordType() ? getLocalCachedType(this::asRecordTypeNoCache, RECORD_TYPE_CACHE) : asRecordTypeNoCache();
    return value instanceof JSRecordType ? ((JSRecordType)value) : JSTypeCastUtil.NO_RECORD_TYPE;
  }

  protected boolean useCacheForRecordType() {
    return false;
  }

  /**
   * Substitution results are cached only for types that can be substituted at all.
   */
  protected boolean useCacheForSubstitute() {
    return canBeSubstituted();
  }

  /**
   * Util, function, generic-parameter and record types are never substituted; substitute returns
   * them unchanged.
   */
  private boolean canBeSubstituted() {
    return !((this instanceof JSUtilType) ||
             (this instanceof JSFunctionType) ||
             (this instanceof JSGenericParameterImpl)||
             (this instanceof JSRecordType));
  }

  /**
   * Ecma types have no record form; other types get one built by JSTypeComparingContextService.
   */
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    if (isEcma()) {
      return JSTypeCastUtil.NO_RECORD_TYPE;
    }
    return JSTypeComparingContextService.buildRecordType(this);
  }

  /**
   * Ecma and non-substitutable types return themselves. Otherwise a fresh context runs the
   * substitution, and a null result, which signals recursion, becomes any with this type's source.
   */
  @Override
  @NotNull
  public final JSType substitute() {
    if (isEcma() || !canBeSubstituted()) {
      return this;
    }
    JSType result = substitute(new JSTypeSubstitutionContextImpl());
    JSType type = result == null ? JSAnyType.get(getSource()) : result;

    return type;
  }

  /**
   * When caching is allowed, the result is stored under SUBSTITUTE in the resolved-id cache. A
   * null is stored as the NULL_TYPE sentinel only if the context permits caching nulls, and it is
   * turned back into null on return. Composite results are optimised in both paths.
   */
  @Override
  @Nullable
  public final JSType substitute(@NotNull JSTypeSubstitutionContext context) {
    ProgressManager.checkCanceled();
    if (useCacheForSubstitute() && context.canCache()) {
      JSResolvedTypeIdImpl id = getResolvedTypeId();
      boolean canCacheNull = context.canCacheNull();
      JSType result = id.getLocalCachedValue(SUBSTITUTE, () -> {
        JSType substitutedType = substituteNoCache(context);
        JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(substitutedType);
        return optimized == null && canCacheNull ? getNullType() : optimized;
      });
      return result == getNullType() ? null : result;
    }
    return JSCompositeTypeImpl.optimizeTypeIfComposite(substituteNoCache(context));
  }

  /**
   * The context records each type being substituted; reaching an already added type returns null
   * to break the cycle. A changed result is substituted again with the same context until a type
   * returns itself or an already visited type is met, which is returned as is. Example: A gives B,
   * B gives C, and C gives itself, so the result is C.
   */
  @Nullable
  private JSType substituteNoCache(@NotNull JSTypeSubstitutionContext context) {
    if (!canBeSubstituted()) {
      return this;
    }
    if (!context.add(this)) {
      // Recursive substitution.
      return null;
    }
    JSType type = substituteImpl(context);
    if (type == null) return null;
    if (type == this) return type;
    if (!context.isVisited(type)) {
      return type.substitute(context);
    }
    // Recursive substitution.
    return type;
  }

  /**
   * Subclasses override this to do one substitution step; returning this means there is nothing to
   * expand.
   */
  @Nullable
  protected JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    return this;
  }
  
  /**
   * Replaces only sources that are the shared EMPTY instance, compared by identity, and keeps
   * every other source.
   */
  @Contract(value = "!null,_ -> !null", pure = true)
  public static JSType replaceEmptySourceRecursive(@Nullable JSType type, @NotNull JSTypeSource newSource) {
    return replaceSourceRecursive(type, newSource, oldSource -> oldSource == JSTypeSource.EMPTY);
  }

  /**
   * Replaces every source that is not the identical newSource object.
   */
  @Deprecated
  public static JSType replaceSourceRecursive(@Nullable JSType type, @NotNull JSTypeSource newSource) {
    return replaceSourceRecursive(type, newSource, oldSource -> oldSource != newSource);
  }

  /**
   * Copies each nested type whose language differs, keeping the rest of its source through
   * copyTypeSource.
   */
  @Contract("!null, _ -> !null")
  public static JSType copyWithLanguageRecursive(@Nullable JSType type, final JSTypeSource.@NotNull SourceLanguage sourceLanguage) {
    return replaceSourceRecursive(
      type, (Function<JSTypeBaseImpl, JSType>)oldType -> {
        final JSTypeBaseImpl currentType = oldType;
        if (currentType.getSource().getLanguage() == sourceLanguage) return currentType;
        return currentType.withNewSource(JSTypeSourceFactory.copyTypeSource(currentType.getSource(), sourceLanguage));
      });
  }

  /**
   * Null passes through; each node whose source meets the condition is recreated with newSource.
   */
  private static JSType replaceSourceRecursive(@Nullable JSType type,
                                               @NotNull JSTypeSource newSource,
                                               @NotNull Condition<? super JSTypeSource> replaceCondition) {
    if (type == null) return null;

    return replaceSourceRecursive(type, (Function<JSTypeBaseImpl, JSType>)oldType -> {
      final JSTypeBaseImpl currentType = oldType;
      if (!replaceCondition.value(currentType.getSource())) return currentType;
      return currentType.withNewSource(newSource);
    });
  }

  /**
   * The callback returns either a replacement or the node itself. An unchanged node tells
   * transformTypeOrCopyWithTransformation to copy its children with this same function. A
   * replacement is transformed again with this function, so its nested types are processed too.
   */
  @Contract("!null, _ -> !null")
  public static JSType replaceSourceRecursive(@Nullable JSType type, @NotNull Function<? super JSTypeBaseImpl, ? extends JSType> createNewSource) {
    if (type == null) return null;

    Function<JSType, JSType> cacheableFunction = new JSCacheableTypeTransformerBase() {
      @Override
      @NotNull
      public JSType fun(@NotNull JSType currentType) {
        // Only JSTypeBaseImpl nodes can be handed to the callback; any other node fails the
        // assertion, or passes through unchanged when assertions are disabled.
        if (!(currentType instanceof JSTypeBaseImpl)) {
          assert false;
          return currentType;
        }

        final JSType elementResult = createNewSource.fun((JSTypeBaseImpl)currentType);
        if (elementResult == currentType) {
          return elementResult;
        }
        return elementResult.transformTypeHierarchy(this);
      }
    };
    return type.transformTypeHierarchy(cacheableFunction);
  }


  /**
   * Hash of the type's resolved form, captured in each JSResolvedTypeIdImpl. Ids are compared with
   * resolvedEquals only when these hashes match, so resolved-equal types need equal values here.
   */
  protected abstract int resolvedHashCodeImpl();

  /**
   * Default resolved equality is full equivalence with resolving allowed and no shared context.
   */
  protected boolean resolvedEquals(@Nullable JSType rType) {
    return isEquivalentTo(rType, null, true);
  }

  /**
   * Uses the source element's hash while the element is valid; otherwise it falls back to this
   * object's own hashCode.
   */
  protected final int getSourceHashCode() {
    final PsiElement element = getSource().getSourceElement();
    return element != null && element.isValid() ? element.hashCode() : hashCode();
  }

  @Override
  public final int resolvedHashCode() {
    return getResolvedTypeId().hashCode();
  }

  /**
   * Reuses the stored id while the project's PSI modification count is unchanged; any PSI change
   * produces a new id with a freshly computed hash. A missing or invalid source element gives
   * track id -1; such an id has no project cache and is reused while that state lasts.
   */
  @Override
  @NotNull
  public final JSResolvedTypeIdImpl getResolvedTypeId() {
    JSResolvedTypeIdImpl key = myResolvedKey;
    final PsiElement element = getSource().getSourceElement();
    final boolean isElementValid = element != null && element.isValid();
    final Project project = isElementValid ? element.getProject() : null;
    final long trackId = isElementValid ? PsiModificationTracker.SERVICE.getInstance(project).getModificationCount() : -1;

    if (key == null || key.myTrackId != trackId) {
      JSResolvedTypeIdCache cache = null;
      if (project != null) {
        cache = JSTypeComparingContextService.getService(project).getResolvedTypeIdCacheCache();
      }
      key = new JSResolvedTypeIdImpl(trackId, resolvedHashCodeImpl(), cache);
      myResolvedKey = key;
    }
    return key;
  }

  /**
   * The separator comes from the presentation provider and depends on the source element.
   */
  @NotNull
  protected String getTypeSeparator() {
    return JSSymbolPresentationProvider.getDefaultTypeSeparator(getSource().getSourceElement());
  }

  /**
   * Does nothing for an invalid id; otherwise it hands the value to the id's cache through a
   * supplier.
   */
  @Override
  public <T> void setResolvedFlag(@NotNull final Key<T> key, @Nullable final T value) {
    JSResolvedTypeIdImpl id = getResolvedTypeId();
    if (!id.isValid()) return;
    id.getLocalCachedValue(key, () -> value);
  }

  /**
   * An unwrapped type delegates first. Each resolved id is added to VISITED_TYPES; a repeat visit
   * returns this type alone, or throws in test mode when prevention asserts are on.
   * Always-assignable types (except unions and intersections) and types that substitute to an
   * evaluable type also stand for themselves. A type that substitutes to something else delegates
   * to it, so only a fully substituted type reaches getFunctionTypesImpl.
   */
  @Override
  @NotNull
  public final Stream<JSType> getFunctionTypes(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    ProgressManager.checkCanceled();
    JSType toProcess = JSTypeUtils.unwrapType(this);
    if (toProcess != this) {
      return toProcess.getFunctionTypes(processingContext, newCallSignatures);
    }

    Set<JSResolvedTypeId> ids = processingContext.get(VISITED_TYPES);
    if (ids == null) {
      ids = new HashSet<>();
      processingContext.put(VISITED_TYPES, ids);
    }
    if (!ids.add(getResolvedTypeId())) {
      if (Holder.TEST_MODE) {
        if (JSEvaluatorComplexityTracker.isAssertOnPrevention()) {
          throw new StackOverflowPreventedException("Infinite function type evaluation " + getTypeText());
        }
      }
      return Stream.of(this);
    }

    if (checkAlwaysAssignableType(this, processingContext) && !(this instanceof JSUnionOrIntersectionType)) {
      return Stream.of(this);
    }

    final JSType substitute = substitute();
    if (substitute instanceof JSEvaluableType) {
      return Stream.of(this);
    }
    if (substitute != this) {
      return substitute.getFunctionTypes(processingContext, newCallSignatures);
    }
    return getFunctionTypesImpl(processingContext, newCallSignatures);
  }

  /**
   * Builds the context for a nested lookup, carrying the strict null-check flag and a copy of the
   * visited set so nested visits do not reach the caller's set. The given context must already
   * hold VISITED_TYPES.
   */
  @NotNull
  protected static ProcessingContext copyProcessingContextForFunctionTypes(@NotNull final ProcessingContext context, boolean strict) {
    final ProcessingContext processingContext = new ProcessingContext();
    processingContext.put(JSTypeComparingContextService.NULL_CHECKS, strict);
    Set<JSResolvedTypeId> ids = context.get(VISITED_TYPES);
    processingContext.put(VISITED_TYPES, new HashSet<>(ids));
    return processingContext;
  }

  /**
   * Default: the type has no function types.
   */
  @NotNull
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    return Stream.empty();
  }

  /**
   * Returns null for an invalid id; otherwise it reads the flag from the cache, with a supplier
   * that yields null when the flag is absent.
   */
  @Override
  @Nullable
  public <T> T getResolvedFlag(@NotNull Key<T> key) {
    JSResolvedTypeIdImpl id = getResolvedTypeId();
    if (!id.isValid()) return null;
    return id.getLocalCachedValue(key, () -> null);
  }

  /**
   * TypeScript gets a real record type with no members; other languages get the NO_RECORD_TYPE
   * marker.
   */
  @NotNull
  protected final JSRecordType emptyRecordType() {
    return isTypeScript()
           ? new JSRecordTypeImpl(getSource(), Collections.emptyList())
           : JSTypeCastUtil.NO_RECORD_TYPE;
  }

  @Override
  public String toString() {
    return getTypeText();
  }

  /**
   * Inner class, so each id knows its owner type. Equality compares hashes first and then the
   * owners' resolvedEquals, so distinct type objects with the same resolved form share cache
   * entries.
   */
  public final class JSResolvedTypeIdImpl implements JSResolvedTypeId {

    private final long myTrackId;
    private final int myHashCode;
    @Nullable private final JSResolvedTypeIdCache myCache;

    public JSResolvedTypeIdImpl(long trackId, int hashCode, @Nullable JSResolvedTypeIdCache cache) {
      myTrackId = trackId;
      myHashCode = hashCode;
      myCache = cache;
    }

    /**
     * A track id of -1 marks an id built without a valid source element.
     */
    public boolean isValid() {
      return myTrackId != -1;
    }

    @Override
    public int hashCode() {
      return myHashCode;
    }

    @Override
    @NotNull
    public JSType getOwnerType() {
      return JSTypeBaseImpl.this;
    }

    /**
     * Uses the project cache only for a valid id that has a cache; otherwise the supplier runs on
     * every call and nothing is memoised.
     */
    @Nullable
    public <T> T getLocalCachedValue(@NotNull Key<T> key, @NotNull Supplier<? extends T> supplier) {
      if (isValid() && myCache != null) {
        return myCache.getLocalCachedValue(this, key, supplier);
      }
      return supplier.get();
    }

    /**
     * Identity returns true at once. Otherwise the cheap hash comparison runs before the owner's
     * resolvedEquals against the other id's owner.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == this) return true;
      if (obj instanceof JSResolvedTypeId && obj.hashCode() == hashCode()) {
        return JSTypeBaseImpl.this.resolvedEquals(((JSResolvedTypeId)obj).getOwnerType());
      }
      return false;
    }

    @Override
    public String toString() {
      return JSTypeBaseImpl.this.toString();
    }
  }

  /**
   * Holder is initialised on its first use, not when JSTypeBaseImpl loads, so the test-mode flag
   * and the sentinels are created lazily.
   */
  private static final class Holder {

    private static final boolean TEST_MODE = ApplicationManager.getApplication().isUnitTestMode();

    /**
     * Separate any instances that callers compare by identity; toString only labels them in text
     * output.
     */
    private static final JSType SELF_NO_TRANSFORMATION = new JSAnyType(JSTypeSource.SourceLanguage.JS, true) {

      @Override
      public String toString() {
        return "Self type";
      }
    };
    private static final JSType NULL_TYPE = new JSAnyType(JSTypeSource.SourceLanguage.JS, true) {

      @Override
      public String toString() {
        return "Null type";
      }
    };
  }
}
