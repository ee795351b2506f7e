/*
 * Implements union types and the static helpers that simplify both unions and intersections.
 * optimizeTypeIfComposite is the entry point. It expands distributed types, inlines nested members
 * of the same kind and drops empty or unknown members. It can also filter out null/undefined or
 * falsy members, then deduplicates. The result is a single member, an any/never type when nothing
 * is left, a rebuilt union, or a normalized intersection. The kinds already applied are cached on
 * the result through saveResolveOptimized, so a later call with the same kind returns at once;
 * instance methods cover assignability, substitution and a record view merging what all members
 * share.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TObjectIntHashMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSCompositeTypeImpl extends JSCompositeTypeBaseImpl implements JSUnionType {
  public static final int TYPES_NUMBER_LIMIT = 5;
  /**
   * Set by every constructor to true when any direct member is a JSAnyType; isAnyType returns it,
   * and isDirectlyAssignableTypeImpl then accepts any element type.
   */
  private final boolean myAnyType;

  @Contract("!null -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType) {
    // Uses OPTIMIZED_SIMPLE, which removes neither null/undefined nor falsy members; a
    // non-composite argument, including null, comes back unchanged.
    return optimizeTypeIfComposite(currentType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE);
  }

  public static @NotNull JSType optimizeTypeForSubstitute(@NotNull JSType currentType, @Nullable PsiElement context) {
    // When a context element is given and strict null checks are off for it, null and undefined
    // members are filtered out, so a union of string, null and undefined collapses to its string
    // member; with no context only the simple optimization runs.
    JSType type = optimizeTypeIfComposite(currentType, context != null && !TypeScriptConfigUtil.strictNullChecks(context)
                                                       ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED
                                                       : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE);

    return type;
  }

  @Contract("!null,_->!null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType, final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    // Distributed types are expanded first, except in OPTIMIZED_NO_RESOLVE mode, where the type is
    // handed on as it is.
    if (currentType instanceof JSDistributedType && targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE) {
      currentType = ((JSDistributedType)currentType).distributeType();
    }
    // Only unions and intersections are rewritten; any other type, or null, passes straight
    // through.
    if (!(currentType instanceof JSUnionOrIntersectionType)) return currentType;
    JSUnionOrIntersectionType unionOrIntersection = (JSUnionOrIntersectionType)currentType;
    return optimizeTypeIfUnionOrIntersection(unionOrIntersection, targetKind);
  }

  @Contract("!null,_ -> !null")
  private static JSType optimizeTypeIfUnionOrIntersection(@NotNull JSUnionOrIntersectionType currentType,
                                                          final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    final boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    // In no-resolve mode the cache of applied kinds is ignored and treated as empty, so the
    // members are always flattened again and the result is never marked as optimized.
    final Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized =
      allowResolve ? currentType.getResolvedOptimized() : Collections.emptySet();

    // Early exit: this exact kind was already applied to this very object, so its members need no
    // further work.
    if (isResolvedOptimizedAcceptable(currentOptimized, targetKind)) {
      return currentType;
    }
    final boolean isUnion = currentType.isUnionType();
    // A type from a non-strict source or outside TypeScript counts as weak; this only decides
    // whether an empty result becomes any or never.
    final boolean isWeakType = !currentType.getSource().isStrict() || !currentType.isTypeScript();
    final List<JSType> originalTypes = currentType.getTypes();
    Collection<? extends JSType> results = flattenAndDeduplicate(originalTypes, currentOptimized, targetKind, isUnion);
    // A single surviving member replaces the composite; for example, a union whose two members
    // share one resolved id deduplicates to one entry and that entry is returned alone.
    if (results.size() == 1) {
      return results.iterator().next();
    }

    final JSTypeSource source = currentType.getSource();
    if (results.isEmpty()) {
      // Every member was dropped, for instance by null/undefined filtering of a union of null and
      // undefined; weak types become a non-explicit any, strict TypeScript types become never.
      return isWeakType ? JSAnyType.get(currentType.getSourceElement(), false) : new TypeScriptNeverJSTypeImpl(source);
    }

    if (isUnion) {
      // Reusing the original object when the member list is identical element by element keeps its
      // identity and any flags already stored on it.
      final JSType result =
        equalsIdentity(results, originalTypes) ? currentType : results.size() == 1 ? results.iterator().next() :
                                                               new JSCompositeTypeImpl(source, results);
      // Recording the kind lets the next call with the same kind return at the
      // isResolvedOptimizedAcceptable check.
      if (allowResolve && result instanceof JSUnionOrIntersectionType) {
        saveResolveOptimized((JSUnionOrIntersectionType)result, targetKind);
      }
      return result;
    }
    else {
      // Intersections get an extra normalization step before they are rebuilt.
      return normalizeAndOptimizeIntersection(currentType, results, targetKind, source);
    }
  }

  private static boolean equalsIdentity(Collection<? extends JSType> results, List<JSType> originalTypes) {
    // Compares element by element with ==, not equals; a result collection that is not a List
    // always counts as changed, so a new type is built.
    return results instanceof List && ContainerUtil.equalsIdentity((List<?>)results, originalTypes);
  }

  private static @NotNull JSType normalizeAndOptimizeIntersection(@NotNull JSUnionOrIntersectionType currentType,
                                                                  @NotNull Collection<? extends JSType> results,
                                                                  @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                  @NotNull JSTypeSource source) {
    final boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    // A contextual union is handled on the intersection path here: it is rebuilt as a
    // JSContextualUnionTypeImpl, and the inverse of this flag is passed to normalizeIfPossible.
    final boolean isContextual = currentType instanceof JSContextualUnionTypeImpl;
    // When resolving is allowed, type aliases in each member are expanded recursively before
    // normalization is attempted.
    final JSType normalized = JSIntersectionTypeImpl.normalizeIfPossible(allowResolve
                                                                         ? StreamEx.of(results).map(TypeScriptTypeRelations::expandAliasesRecursive).toList()
                                                                         : results,
                                                                         source,
                                                                         allowResolve, !isContextual);

    if (normalized != null) {
      // Normalization can yield another union or intersection, so its result is optimized again
      // with the same target kind.
      return optimizeTypeIfComposite(normalized, targetKind);
    }
    // No normalized form exists, so the intersection is kept, rebuilt only if its members changed.
    return setTargetAndReturnIntersection(currentType, results, targetKind, source, isContextual);
  }

  private static @NotNull JSType setTargetAndReturnIntersection(@NotNull JSUnionOrIntersectionType currentType,
                                                                @NotNull Collection<? extends JSType> results,
                                                                final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                @NotNull JSTypeSource source,
                                                                boolean isContextual) {
    final JSType result = equalsIdentity(results, currentType.getTypes()) ? currentType :
                           createIntersectionLikeType(results, source, isContextual);

    // As for unions, the applied kind is cached only when resolving is allowed and the result is
    // still composite.
    if (targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE && result instanceof JSUnionOrIntersectionType) {
      saveResolveOptimized((JSUnionOrIntersectionType)result, targetKind);
    }
    return result;
  }

  private static @NotNull JSType createIntersectionLikeType(@NotNull Collection<? extends JSType> results,
                                                            @NotNull JSTypeSource source,
                                                            boolean isContextual) {
    // Keeps the concrete class of the input: contextual unions stay contextual, everything else
    // becomes a plain intersection.
    return isContextual ? new JSContextualUnionTypeImpl(source, results) : new JSIntersectionTypeImpl(source, results);
  }

  /**
   * Produces the member list to rebuild from. When the type already carries an applied kind, its
   * members are taken as already flat; otherwise each member goes through getTypeOfType, and
   * nested unions (for a union) or nested intersections (for an intersection) are inlined. Empty
   * members are dropped from unions, while null and unknown members are dropped from
   * intersections. Kind-specific filtering and deduplication follow.
   */
  static @NotNull Collection<? extends JSType> flattenAndDeduplicate(@NotNull Collection<? extends JSType> originalNestedTypes,
                                                                      @NotNull Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
                                                                      @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                      boolean isUnion) {
    final boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    Collection<? extends JSType> types =
      !currentOptimized.isEmpty() ? originalNestedTypes : flattenTypesStream(StreamEx.of(originalNestedTypes)
                                                                               .map(el -> getTypeOfType(el, allowResolve)),
                                                                             isUnion ? JSUnionType.class : JSIntersectionType.class)
        .filter(el -> isUnion ? !isEmptyType(el) : el != null && !(el instanceof JSUnknownType))
        .toList();

    // This filter runs even on members that were already flattened, since a type cached under one
    // kind may now be asked for a stricter kind; OPTIMIZED_REMOVED_FALSY drops members that
    // JSTypeCastUtil.isFalsy accepts, the other kind drops null/undefined.
    if ((targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED ||
         targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY) && !types.isEmpty()) {
      types = ContainerUtil.filter(types,
                                   targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY ?
                                   (el) -> !JSTypeCastUtil.isFalsy(el) :
                                   (el) -> !isNullOrUndefinedType(el));
    }
    // Zero or one member cannot contain duplicates; an empty list lets the caller pick any or
    // never.
    if (types.size() <= 1) {
      return types;
    }

    // With resolving, duplicates are found by resolved type id in one pass; without it, members
    // are compared pairwise with isEquivalentTo.
    return allowResolve ? deduplicate(types, isUnion) : deduplicateNoResolve(types, isUnion);
  }

  /**
   * Keeps the first occurrence of each resolved id, in input order. The map stores each id's index
   * in result, so a later duplicate can replace the stored member in place through
   * getReplacementType. In a union an unknown member absorbs everything and is returned alone. In
   * an intersection it is skipped and returned only when nothing else survives, while a never
   * member makes the whole intersection never.
   */
  private static @NotNull List<JSType> deduplicate(@NotNull Collection<? extends JSType> types, boolean isUnion) {
    final List<JSType> result = new ArrayList<>(types.size());
    final TObjectIntHashMap<JSResolvedTypeId> indexes = new TObjectIntHashMap<>();

    JSUnknownType unknownType = null;
    for (JSType newType : types) {
      if (newType instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(newType);
        }
        else {
          unknownType = (JSUnknownType)newType;
        }
        continue;
      }
      if (newType instanceof TypeScriptNeverJSTypeImpl && !isUnion) {
        return Collections.singletonList(newType);
      }

      // Decorations are stripped for the id lookup so that a decorated and a plain form of the
      // same type count as duplicates.
      final JSType forChecking = toTypeForCheckingDuplication(newType);
      final JSResolvedTypeId id = forChecking.getResolvedTypeId();
      if (!indexes.containsKey(id)) {
        indexes.put(id, result.size());
        result.add(newType);
      }
      else {
        final int oldIndex = indexes.get(id);
        final JSType oldType = result.get(oldIndex);
        // Only a changed replacement is written back; an unchanged old member is left in its slot.
        final JSType replacement = getReplacementType(oldType, newType);
        if (replacement != oldType) {
          result.set(oldIndex, replacement);
        }
      }
    }

    if (result.isEmpty() && unknownType != null) {
      return Collections.singletonList(unknownType);
    }

    return result;
  }

  /**
   * Chooses what to keep when two members share an undecorated id. A plain old member always wins,
   * and a decorated old member gives way to a plain new one. Two decorated members with equal ids
   * keep the old one; otherwise only the decorations present in both survive. For example,
   * decorations {X, Y} and {Y} give a new decorated type carrying {Y} over the old original type,
   * while {X} and {Y} give the bare original type.
   */
  private static @NotNull JSType getReplacementType(@NotNull JSType oldType, @NotNull JSType newType) {
    if (!(oldType instanceof JSDecoratedTypeImpl)) return oldType;
    final boolean isDecoratedTypes = newType instanceof JSDecoratedTypeImpl;
    if (!isDecoratedTypes) return newType;

    // These ids come from the decorated types themselves, so they can differ even though the
    // undecorated originals matched in deduplicate.
    final boolean sameIds = newType.getResolvedTypeId().equals(oldType.getResolvedTypeId());
    if (sameIds) return oldType;

    //get intersection of decoration collections
    final JSDecoratedTypeImpl oldDecorated = (JSDecoratedTypeImpl)oldType;
    final JSDecoratedTypeImpl newDecorated = (JSDecoratedTypeImpl)newType;

    final Collection<JSDecoratedType.TypeDecoration> resultDecorators =
      ContainerUtil.intersection(oldDecorated.getDecorations(), newDecorated.getDecorations());

    // EnumSet.copyOf would throw on an empty collection, so the empty case returns the undecorated
    // type before copying.
    if (resultDecorators.isEmpty()) return oldDecorated.getOriginalType();
    else return new JSDecoratedTypeImpl(oldDecorated.getSource(), oldDecorated.getOriginalType(),
                                        EnumSet.copyOf(resultDecorators));
  }

  private static JSType toTypeForCheckingDuplication(@NotNull JSType type) {
    return type instanceof JSDecoratedTypeImpl ? ((JSDecoratedTypeImpl)type).getOriginalType() : type;
  }

  /**
   * Quadratic fallback for no-resolve mode: each member is checked against every member kept so
   * far, sharing one ProcessingContext across all comparisons. Unknown members follow the same
   * rules as in deduplicate, but never members get no special treatment here.
   */
  private static @NotNull List<JSType> deduplicateNoResolve(@NotNull Collection<? extends JSType> types, boolean isUnion) {
    final ProcessingContext context = new ProcessingContext();
    final List<JSType> result = new ArrayList<>(types.size());
    JSUnknownType hasUnknown = null;

    for (JSType fromCompare : types) {
      if (fromCompare instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(fromCompare);
        }
        else {
          hasUnknown = (JSUnknownType)fromCompare;
        }
        continue;
      }

      if (result.stream().noneMatch(resultedType -> fromCompare.isEquivalentTo(resultedType, context, false))) {
        result.add(fromCompare);
      }
    }
    if (result.isEmpty() && hasUnknown != null) {
      return Collections.singletonList(hasUnknown);
    }
    return result;
  }

  private static boolean isResolvedOptimizedAcceptable(@NotNull Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
                                                       final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    // Only an exact match counts: a type cached as OPTIMIZED_SIMPLE is not accepted when
    // OPTIMIZED_REMOVED_NULL_UNDEFINED is requested, and is processed again.
    return currentOptimized.contains(targetKind);
  }

  /**
   * Fast paths come first: identical objects, an any on either side (which absorbs the other), or
   * an empty side, which yields the other side.
   */
  public static @NotNull JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable JSTypeSource source, boolean allowResolve) {
    if (type1 == type2) return type1;
    if (type1 instanceof JSAnyType) return type1;
    if (type2 instanceof JSAnyType) return type2;
    if (isEmptyType(type1)) return type2;
    if (isEmptyType(type2)) return type1;

    // Without resolving, two named types with the same type text are treated as one type and the
    // first is returned.
    if (!allowResolve && type1 instanceof JSNamedType && type2 instanceof JSNamedType &&
        type1.getTypeText().equals(type2.getTypeText())) {
      return type1;
    }

    // Both sides are flattened into a single list of union members before they are merged.
    List<JSType> allCommonTypes = flattenTypes(Stream.of(type1, type2), JSUnionType.class);
    if (source == null) {
      // Defaults to the first type's source unless only the second type is a union; for example,
      // string with a union takes the union's source.
      source = type1 instanceof JSUnionType || !(type2 instanceof JSUnionType) ? type1.getSource() : type2.getSource();
    }
    return getCommonType(allCommonTypes, source, allowResolve);
  }

  public static @NotNull JSType getCommonType(@NotNull Collection<? extends JSType> allCommonTypes,
                                              @NotNull JSTypeSource source,
                                              boolean allowResolve) {
    // The target kind follows the dialect: TypeScript keeps null and undefined, while other
    // sources drop them, so in plain JavaScript the common type of a string and null reduces to
    // the string.
    JSUnionOrIntersectionType.OptimizedKind target = !allowResolve
                                                     ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE
                                                     : source.isTypeScript()
                                                       ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                                                       : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED;
    // An empty set of applied kinds forces full flattening, and true selects union rules for
    // unknown and empty members.
    Collection<? extends JSType> types = flattenAndDeduplicate(allCommonTypes, Collections.emptySet(), target, true);

    if (types.size() == 0) {
      // An empty result is always never here, unlike optimizeTypeIfUnionOrIntersection, which can
      // return any for weak types.
      return new TypeScriptNeverJSTypeImpl(source);
    }
    else if (types.size() == 1) {
      return types.iterator().next();
    }
    return new JSCompositeTypeImpl(source, types);
  }

  private static void saveResolveOptimized(@NotNull JSUnionOrIntersectionType type, @NotNull JSUnionOrIntersectionType.OptimizedKind kind) {
    // Applied kinds accumulate in one EnumSet stored under KEY_RESOLVE_OPTIMIZED; the first call
    // stores a new set, and later calls add to that stored set in place.
    EnumSet<JSUnionOrIntersectionType.OptimizedKind> flag = type.getResolvedFlag(JSCompositeTypeBaseImpl.KEY_RESOLVE_OPTIMIZED);
    if (flag == null) {
      type.setResolvedFlag(JSCompositeTypeBaseImpl.KEY_RESOLVE_OPTIMIZED, flag = EnumSet.of(kind));
    }
    else {
      flag.add(kind);
    }
  }

  public JSCompositeTypeImpl(@NotNull JSTypeSource source, @NotNull Collection<? extends JSType> _types) {
    super(source, _types);
    // myAnyType reads getTypes(), so it can only be computed after the base constructor has stored
    // the members.
    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  public JSCompositeTypeImpl(@NotNull JSTypeSource source, JSType... _types) {
    super(source, _types);
    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  JSCompositeTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  @Override
  protected @NotNull String getTypeSeparator() {
    // Members of a union are separated by a vertical bar.
    return "|";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Checks run in order: an any member accepts everything. Otherwise an enum with literal
    // members is viewed as a union of those literals, then direct equivalence with a member is
    // tested. A union element type is then compared member-wise, and any other type only needs one
    // accepting member.
    if (isAnyType()) {
      return true;
    }

    elementType = TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType);

    if (anyNestedTypeEqualsTo(elementType, processingContext)) {
      return true;
    }

    boolean processingInProgress = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);
    if (elementType instanceof JSUnionType) {
      // Every member of the element union must be assignable either when both sides are strict
      // TypeScript or while generic inference is in progress.
      boolean checkAll = (isTypeScript() && isSourceStrict() && elementType.isSourceStrict()) || processingInProgress;

      return JSTypeCastUtil.checkAssignableComposite(this, (JSUnionType)elementType, processingContext, checkAll);
    }
    // nested types assignable to other type in source order so if
    // any type assignable then return true
    return anyNestedTypeIsAssignableTo(elementType, processingContext);
  }

  /**
   * Empty and null/undefined members are skipped. The first accepting member ends the search,
   * unless it is a generic parameter during generic processing. In that case hasAssignable is set
   * and the loop goes on, but from then on only further generic parameter members are tried.
   */
  private boolean anyNestedTypeIsAssignableTo(@NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    boolean hasAssignable = false;
    boolean isProcessingGenerics = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);
    for (JSType t: getTypes()) {
      if (!isEmptyType(t) && !isNullOrUndefinedType(t)) {
        if (!hasAssignable || t instanceof JSGenericParameterType) {
          if (t.isDirectlyAssignableType(elementType, processingContext)) {
            hasAssignable = true;
            if (!(t instanceof JSGenericParameterType) || !isProcessingGenerics) {
              return true;
            }
          }
        }
      }
    }
    return hasAssignable;
  }

  private boolean anyNestedTypeEqualsTo(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // Both the element type and each member are mapped through getRegularTypeOfLiteralType before
    // the equivalence test; null members are skipped.
    final JSType regularLiteralType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(elementType);
    return getTypes().stream()
      .anyMatch(type -> type != null &&
          TypeScriptTypeRelations.getRegularTypeOfLiteralType(type).isEquivalentTo(regularLiteralType, processingContext)
      );
  }

  @Override
  protected @NotNull JSType createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource, boolean sourceOnly) {
    // A source-only change keeps the transformed members exactly as given, without flattening or
    // deduplication.
    if (sourceOnly) {
      return new JSCompositeTypeImpl(newSource, transformedTypes);
    }
    // Changed members may themselves be unions, so they are inlined and then optimized without
    // resolving; the result may be a single member, any or never rather than a union.
    final JSCompositeTypeImpl unoptimizedType = new JSCompositeTypeImpl(newSource, flattenTypes(StreamEx.of(transformedTypes), getClass()));
    JSType type = optimizeTypeIfComposite(unoptimizedType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);

    return type;
  }

  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // A simple result from the base class, when present, avoids the full union expansion.
    JSType result = getSimpleCompositeTypeResult();
    if (result != null) return result;

    return TypeScriptTypeRelations.expandUnionOrIntersectionType(this, context);
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    // Null/undefined members are first dropped if strict null checks are off, which can leave a
    // single non-union type whose own record type is used instead.
    JSType rawTypeToProcess = optimizeTypeForSubstitute(this, getSourceElement());
    if (!(rawTypeToProcess instanceof JSCompositeTypeImpl)) {
      return rawTypeToProcess.asRecordType();
    }

    JSCompositeTypeImpl typeToProcess = (JSCompositeTypeImpl)rawTypeToProcess;

    // The first member's record acts as a template: its properties survive only if every other
    // member has them, or has a string indexer, and call signatures are merged separately. For
    // example, records {a: string, b: number} and {a: number} give only a, typed as the common
    // type of string and number.
    final Collection<JSRecordType> resolvedTypes = typeToProcess.getNestedTypesAsRecordType();
    if (resolvedTypes.isEmpty()) {
      return new JSRecordTypeImpl(getSource(), ContainerUtil.emptyList());
    }
    final JSRecordType item = ContainerUtil.getFirstItem(resolvedTypes);
    // The template is removed so that the remaining collection holds only the records to merge
    // against it.
    resolvedTypes.remove(item);
    assert item != null;

    final List<JSRecordType.TypeMember> resultMembers = new ArrayList<>();
    for (JSRecordType.TypeMember member : item.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {
        addCommonPropertyMember(resolvedTypes, resultMembers, (JSRecordType.PropertySignature)member);
      }
    }

    addCommonCallSignatureMembers(resolvedTypes, resultMembers, item.getCallSignatures());
    return new JSRecordTypeImpl(getSource(), resultMembers);
  }

  /**
   * Splits the template's signatures into construct signatures (hasNew) and call signatures, each
   * starting its own table with one row. Every other record adds a row of the same kind, and a
   * kind stops being collected once some record has none of it. Surviving tables are merged by
   * getUnionSignatures.
   */
  private void addCommonCallSignatureMembers(@NotNull Collection<JSRecordType> typesToMerge,
                                             @NotNull List<JSRecordType.TypeMember> resultMembers,
                                             @NotNull List<JSRecordType.CallSignature> callSignatures) {
    if (callSignatures.isEmpty()) return;

    final PsiElement element = getSource().getSourceElement();
    // Without a valid source element there is no context for dialect detection, so no signatures
    // are added.
    if (element == null || !element.isValid())  return;

    // Signature merging can be expensive, so this is a point where a cancelled computation can
    // stop.
    ProgressManager.checkCanceled();

    final List<JSRecordType.CallSignature> toProcessNewSignatures = ContainerUtil.newSmartList();
    final List<JSRecordType.CallSignature> toProcessCallSignatures = ContainerUtil.newSmartList();

    for (JSRecordType.CallSignature signature : callSignatures) {
      (signature.hasNew() ? toProcessNewSignatures : toProcessCallSignatures).add(signature);
    }

    boolean collectNew = !toProcessNewSignatures.isEmpty();
    boolean collectCall = !toProcessCallSignatures.isEmpty();

    final List<List<JSRecordType.CallSignature>> newTable = collectNew ? createTable(toProcessNewSignatures) : ContainerUtil.emptyList();
    final List<List<JSRecordType.CallSignature>> callTable = collectCall ? createTable(toProcessCallSignatures) : ContainerUtil.emptyList();

    for (JSRecordType type : typesToMerge) {
      List<JSRecordType.CallSignature> signatures = type.getCallSignatures();
      // Once a flag turns false no more rows go into that table, and the kind is left out of the
      // result.
      if (collectCall) collectCall = addToTable(callTable, signatures, false);
      if (collectNew) collectNew = addToTable(newTable, signatures, true);
    }

    final int before = resultMembers.size();
    if (collectCall) {
      resultMembers.addAll(getUnionSignatures(callTable, element));
    }
    if (collectNew) {
      resultMembers.addAll(getUnionSignatures(newTable, element));
    }
    // Signatures were collected but none merged, so the members of the general function type are
    // added as a fallback.
    if ((collectCall || collectNew) && before == resultMembers.size()) {
      final JSRecordType functionTypeMembers = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
      if (functionTypeMembers != null) {
        resultMembers.addAll(functionTypeMembers.getTypeMembers());
      }
    }
  }

  private static boolean addToTable(@NotNull List<List<JSRecordType.CallSignature>> callTable,
                                    @NotNull List<JSRecordType.CallSignature> signatures,
                                    boolean hasNew) {
    // A row is added even when empty; the return value tells the caller whether this record still
    // offers signatures of the kind.
    final List<JSRecordType.CallSignature> collected = getSignaturesWithKind(signatures, hasNew);
    callTable.add(collected);

    return !collected.isEmpty();
  }

  private static @NotNull List<JSRecordType.CallSignature> getSignaturesWithKind(@NotNull List<JSRecordType.CallSignature> signatures, boolean hasNew) {
    return ContainerUtil.filter(signatures, el -> el.hasNew() == hasNew);
  }

  private static List<List<JSRecordType.CallSignature>> createTable(@NotNull List<JSRecordType.CallSignature> value) {
    // A mutable list is needed because addToTable appends one row per merged record.
    final List<List<JSRecordType.CallSignature>> result = new ArrayList<>();
    result.add(value);
    return result;
  }

  /**
   * @param signatureTable signatures that is separated to lists, where every list contains signatures from a single type
   */
  public static @NotNull List<JSRecordType.CallSignature> getUnionSignatures(@NotNull List<? extends List<JSRecordType.CallSignature>> signatureTable,
                                                                             @NotNull PsiElement context) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    // Without a detected dialect no common types can be computed, so an empty list is returned.
    if (holder == null) return ContainerUtil.emptyList();

    List<JSRecordType.CallSignature> result = new ArrayList<>();
    List<JSRecordType.CallSignature> postponed = new ArrayList<>();

    // Each signature is handled in table order. It is skipped when an already merged signature
    // matches it; otherwise its matches are gathered from row i onward. Several matches are folded
    // into one function type, starting from the first, with getCommonFunctionType; a generic
    // candidate stops the fold and no merged signature is added. A single non-generic match is
    // kept as is.
    for (int i = 0; i < signatureTable.size(); i++) {
      final List<JSRecordType.CallSignature> signatures = signatureTable.get(i);
      for (JSRecordType.CallSignature signature : signatures) {

        if (!result.isEmpty() &&
            TypeScriptSignatureChooser.findMatchedSignature(result, signature, false, true) != null) {
          continue;
        }

        final List<JSRecordType.CallSignature> matchingSignatures =
          TypeScriptSignatureChooser.findMatchingSignatures(signatureTable, signature, i);

        if (matchingSignatures.size() > 1) {
          JSRecordType.CallSignature callSignature = matchingSignatures.get(0);
          JSFunctionType type = callSignature.getFunctionType();
          boolean postponedAdd = false;
          for (JSRecordType.CallSignature matchingSignature : matchingSignatures) {
            final JSFunctionType candidate = matchingSignature.getFunctionType();

            // The first match is compared with itself, so the fold starts from its own type; a
            // pair without a common type leaves the accumulated type unchanged unless the
            // candidate is generic.
            if (type != candidate) {
              final JSFunctionType commonFunctionType = getCommonFunctionType(type, candidate, holder);
              if (commonFunctionType != null) {
                type = commonFunctionType;
              }
              else if (candidate.hasGenericArguments()) {
                postponedAdd = true;
                break;
              }
            }
            if (candidate.hasGenericArguments()) {
              // The generic match is queued as it stands and added after all non-generic results.
              postponed.add(matchingSignature);
              postponedAdd = true;
              break;
            }
          }
          if (!postponedAdd) {
            result.add(new JSRecordTypeImpl.CallSignatureImpl(callSignature.hasNew(), type));
          }
        }
        else if (matchingSignatures.size() == 1) {
          JSRecordType.CallSignature callSignature = matchingSignatures.get(0);
          JSFunctionType type = callSignature.getFunctionType();
          if (type.hasGenericArguments()) {
            postponed.add(callSignature);
            continue;
          }

          result.add(callSignature);
        }
      }
    }
    // Postponed generic signatures always come after every merged or single non-generic signature.
    result.addAll(postponed);
    return result;
  }

  private static @Nullable JSFunctionType getCommonFunctionType(@NotNull JSFunctionType lType,
                                                                @NotNull JSFunctionType rType,
                                                                final @NotNull DialectOptionHolder holder) {
    // Equivalent types need no merging, and the left type is returned as it is.
    if (rType.isEquivalentTo(lType, null)) return lType;
    int count = getIntersectionParameters(lType, rType);
    // The argument-count ranges do not overlap, so no call could satisfy both signatures.
    if (count == -1) return null;

    List<JSParameterTypeDecorator> lParameters = lType.getParameters();
    List<JSParameterTypeDecorator> rParameters = rType.getParameters();
    final List<JSParameterTypeDecorator> resultParameters = new ArrayList<>();

    final int lLength = lParameters.size();
    final int rLength = rParameters.size();

    for (int i = 0; i < count; i++) {
      // Parameter i may exist on only one side; a missing or non-rest position opposite a rest
      // parameter takes the element type of the trailing rest parameter.
      final JSParameterTypeDecorator lDecorator = lLength > i ? lParameters.get(i) : null;
      final JSParameterTypeDecorator rDecorator = rLength > i ? rParameters.get(i) : null;

      final JSType lParameterType = lDecorator == null || (lDecorator.isRest() && rDecorator != null && !rDecorator.isRest())
                                  ? getRestComponentType(lParameters)
                                  : lDecorator.getSimpleType();

      final JSType rParameterType = rDecorator == null || (rDecorator.isRest() && lDecorator != null && !lDecorator.isRest())
                                  ? getRestComponentType(rParameters)
                                  : rDecorator.getSimpleType();

      JSParameterTypeDecorator decorator = lDecorator == null ? rDecorator : lDecorator;
      // decorator prefers the left parameter and rank the right, each falling back to the other;
      // both are null only when neither side has parameter i, which is reported and aborts the
      // merge.
      JSParameterTypeDecorator rank = rDecorator == null ? decorator : rDecorator;
      if (rank == null) {
        Logger.getInstance(JSCompositeTypeImpl.class).error(
          "Incorrect state in signature merging \n"
          +"ltype: "+lType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)+"\n"
          +"rtype: "+rType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
        );

        return null;
      }

      final JSType parameterType = getCommonTypeWithDialect(holder, lParameterType, rParameterType);

      // A merged parameter is optional, explicitly declared or rest only when both inputs are.
      final boolean isOptional = decorator.isOptional() && rank.isOptional();
      final boolean explicit = rank.isExplicitlyDeclared() && decorator.isExplicitlyDeclared();
      final boolean isRest = decorator.isRest() && rank.isRest();

      resultParameters.add(new JSParameterTypeDecoratorImpl(parameterType, isOptional, isRest, explicit));
    }
    final JSType lReturnType = lType.getReturnType();
    final JSType rReturnType = rType.getReturnType();
    // The merged signature keeps the left type's source and returns the common type of both return
    // types.
    final JSType resultReturn = getCommonTypeWithDialect(holder, lReturnType, rReturnType);

    return new JSFunctionTypeImpl(lType.getSource(), resultParameters, resultReturn);
  }

  /**
   * Returns how many parameters to merge, from the overlap of the two argument-count ranges, or -1
   * when the ranges do not overlap. For example, ranges 1 to 3 and 2 to 2 give the window [2, 2],
   * so 2; ranges 1 to 3 and exactly 4 give min 4 > max 3, so -1.
   */
  private static int getIntersectionParameters(JSFunctionType commonCurrent, JSFunctionType type) {
    final List<JSParameterTypeDecorator> commonCurrentParameters = commonCurrent.getParameters();
    final List<JSParameterTypeDecorator> typeParameters = type.getParameters();

    int max1 = TypeScriptSignatureChooser.getMaxArgumentCount(commonCurrentParameters);
    int max2 = TypeScriptSignatureChooser.getMaxArgumentCount(typeParameters);
    int commonMaxLength = Math.min(max1, max2);

    int min1 = TypeScriptSignatureChooser.getMinArgumentCount(commonCurrentParameters);
    int min2 = TypeScriptSignatureChooser.getMinArgumentCount(typeParameters);
    int commonMinLength = Math.max(min1, min2);

    if (commonMinLength > commonMaxLength) return -1;
    if (commonMaxLength == commonMinLength) {
      return commonMaxLength;
    }

    // An unbounded maximum is Integer.MAX_VALUE on both sides, since it is the smaller of the two;
    // then the shorter declared parameter list sets the count.
    return commonMaxLength == Integer.MAX_VALUE ? Math.min(commonCurrentParameters.size(), typeParameters.size()) : commonMaxLength;
  }

  private static @Nullable JSType getRestComponentType(@NotNull List<JSParameterTypeDecorator> parameters) {
    int size = parameters.size();
    // Yields the indexable component type of a trailing rest parameter, or null when the list is
    // empty, the last parameter is not rest, or it has no type.
    if (size == 0) return null;
    final JSParameterTypeDecorator last = parameters.get(size - 1);
    return last.isRest() && last.getSimpleType() != null ? JSTypeUtils.getIndexableComponentType(last.getSimpleType()) : null;
  }

  private static @Nullable JSType getCommonTypeWithDialect(final @Nullable DialectOptionHolder holder,
                                                           final @Nullable JSType lType,
                                                           final @Nullable JSType rType) {
    // When one side is null the other is returned, and when no common type is found the left type
    // is kept.
    final JSType parameterType = lType == null || rType == null ? null : JSTypeUtils.getCommonType(lType, rType, holder, true);
    return parameterType != null ? parameterType : lType == null ? rType : lType;
  }

  /**
   * Merges one template property with the other records. A record lacking the property but having
   * a string indexer merges the indexer's value type. A record with neither drops the property
   * altogether through the early return. The result is optional only if optional everywhere,
   * readonly if readonly anywhere, and its source gathers the property elements from every record.
   */
  private void addCommonPropertyMember(@NotNull Collection<JSRecordType> typesToMerge,
                                       @NotNull List<JSRecordType.TypeMember> resultMembers,
                                       @NotNull JSRecordType.PropertySignature currentProperty) {
    ProgressManager.checkCanceled();
    JSType commonType = null;

    final String memberName = currentProperty.getMemberName();
    final JSRecordType.MemberSource source = currentProperty.getMemberSource();
    final List<PsiElement> allProps = new ArrayList<>(source.getAllSourceElements());
    boolean isOptional = currentProperty.isOptional();
    boolean isReadonly = currentProperty.isConst();

    for (JSRecordType resolvedType : typesToMerge) {
      final JSRecordType.PropertySignature signature = resolvedType.findPropertySignature(memberName);

      if (signature == null) {
        JSRecordType.IndexSignature indexer = resolvedType.findIndexer(JSRecordType.IndexSignatureKind.STRING);

        if (indexer != null) {
          final PsiElement element = indexer.getMemberSource().getSingleElement();
          final DialectOptionHolder holder = element == null ? null : DialectDetector.dialectOfElement(element);
          // The running common type, or the template property's own type on the first merge, is
          // combined with the indexer's value type using the indexer element's dialect.
          commonType = getCommonTypeWithDialect(holder, ObjectUtils.coalesce(commonType, currentProperty.getJSType()), indexer.getMemberType());
        } else {
          return;
        }
      }
      else {
        if (!signature.isOptional()) isOptional = false;
        if (signature.isConst()) isReadonly = true;

        commonType = getCommonPropertyType(signature, currentProperty, commonType);
        allProps.addAll(signature.getMemberSource().getAllSourceElements());
      }
    }
    String name = currentProperty.getMemberName();
    resultMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, commonType, isOptional, isReadonly,
                                                                 JSRecordMemberSourceFactory
                                                                   .createSource(allProps, JSRecordType.MemberSourceKind.Union)));
  }

  private @Nullable JSType getCommonPropertyType(@NotNull JSRecordType.PropertySignature typeMember,
                                                 @NotNull JSRecordType.PropertySignature currentProperty,
                                                 @Nullable JSType commonType) {
    // Equivalent properties leave the running type as it is, seeding it with the template's type
    // on first use.
    if (currentProperty.isEquivalentTo(typeMember, true)) {
      return commonType == null ? currentProperty.getJSType() : commonType;
    }

    final PsiElement sourceElement = getSource().getSourceElement();
    // Different names leave the running type unchanged; equal names merge the running or template
    // type with the other type using the union's own dialect.
    if (StringUtil.equals(currentProperty.getMemberName(), typeMember.getMemberName())) {
      final JSType type1 = currentProperty.getJSType();
      final JSType type2 = typeMember.getJSType();

      final DialectOptionHolder holder = sourceElement == null ? null : DialectDetector.dialectOfElement(sourceElement);
      final JSType typeToUse = ObjectUtils.coalesce(commonType, type1);
      commonType = getCommonTypeWithDialect(holder, typeToUse, type2);
    }
    return commonType;
  }

  @Override
  public final boolean isAnyType() {
    return myAnyType;
  }

  @Override
  protected boolean skipTypeFromPresentable(JSType t) {
    // Never members are reported as skippable when the presentable text is built.
    return t instanceof TypeScriptNeverJSTypeImpl;
  }
}
