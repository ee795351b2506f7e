/*
 * Static helpers that compare, simplify and rebuild JavaScript and TypeScript types for type
 * guards and inference. The relation checks isTypeSubtypeOf, isTypeAssignableTo,
 * isTypeComparableTo and typeMaybeAssignableTo split unions where needed and end in
 * isTypeRelatedTo. That method normalizes literal widening on both sides and asks the target
 * whether it directly accepts the source. subtypeReduction and getBestChoiceType drop union
 * members covered by other members. subtypeReduction, filterType and expandUnionOrIntersectionType
 * return the input instance when nothing changes, so callers can compare results by identity. The
 * only static field is a constant key under which each enum type caches its union of member types.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCacheableTypeTransformerResolvedIdBase;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSExoticStringLiteralType;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSKeyofType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCache;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutionContextImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptMappedJSTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptTypeHelper;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type operations
 */
public class TypeScriptTypeRelations {

  /**
   * Every member of a source union must derive, but a target union needs only one matching member,
   * and the source union is split first: A|B against C|D holds when each of A and B matches C or
   * D. Mapped, generic-parameter and conditional types are replaced by their base constraint and
   * checked again. Named types defer to hasBaseType. Anything else, including a null type, yields
   * false.
   */
  public static boolean isTypeDerivedFrom(@Nullable JSType type,
                                          @Nullable JSType classType,
                                          @NotNull PsiElement context) {
    if (type instanceof JSUnionType) {
      return StreamEx.of(((JSUnionType)type).getTypes()).allMatch(tt -> isTypeDerivedFrom(tt, classType, context));
    }
    else if (classType instanceof JSUnionType) {
      return StreamEx.of(((JSUnionType)classType).getTypes()).anyMatch(tt -> isTypeDerivedFrom(type, tt, context));
    }
    else if (type != null && isInstantiableNonPrimitive(type)) {
      JSType baseConstraintOfType = JSTypeGuardUtil.getBaseConstraintOfType(type, context);
      return isTypeDerivedFrom(baseConstraintOfType, classType, context);
    }
    else if (type instanceof JSNamedType) {
      return hasBaseType((JSNamedType)type, classType);
    }
    else {
      return false;
    }
  }

  /**
   * Returns either input type or new simplified union type if subtypeReduction can reduce some types in it
   */
  @Contract("!null, _ -> !null")
  public static JSType subtypeReduction(@Nullable JSType type, @NotNull PsiElement context) {
    // Non-union input, including null, is returned unchanged, which keeps the non-null contract.
    if (!(type instanceof JSUnionType)) {
      return type;
    }
    List<JSType> types = ((JSUnionType)type).getTypes();

    // type+literalType union case (don't replace literal type me literal base one)
    if (isSubsetOfOneEnumLiteral(types)) {
      return type;
    }
    // isTypeSubtypeOf asserts that this subtyping context is present, so it must come from this
    // service and not be a plain ProcessingContext.
    ProcessingContext subtypingProcessingContext = JSTypeComparingContextService.getSubtypingProcessingContext(context);
    List<JSType> result = new ArrayList<>(types);
    int count = 0;
    Set<JSType> removed = new HashSet<>();
    // Walking i from the end keeps result.remove(i) aligned with the original indices: each
    // removal happens at i, and later passes only touch smaller indices, which have not shifted.
    outer:
    for (int i = types.size() - 1; i >= 0; i--) {
      JSType s = types.get(i);
      for (JSType t : types) {
        // Skipping members already removed prevents mutual elimination. For [A, B] where each is a
        // subtype of the other, i=1 removes B against A; at i=0, A skips itself and the removed B,
        // so A survives.
        if (s == t || removed.contains(t)) {
          continue;
        }
        // The check is for equality, so it fires once, when exactly 100000 comparisons have been
        // made on a union of more than 1000000 members, and returns the partly reduced result.
        if (count == 100000 && types.size() > 1000000) {
          return getUnionType(result, type.getSource());
        }
        count++;
        if (isTypeSubtypeOf(s, t, subtypingProcessingContext)) {
          // When both sides resolve to non-interface classes, structural subtyping alone is not
          // enough: s is dropped only if isTypeDerivedFrom also confirms the class relation.
          if (isClassType(s) && isClassType(t)) {
            if (TypeScriptTypeRelations.isTypeDerivedFrom(s, t, context)) {
              result.remove(i);
              removed.add(s);
              continue outer;
            }
          }
          else {
            result.remove(i);
            removed.add(s);
            continue outer;
          }
        }
      }
    }

    // Returning the original instance when nothing was removed lets callers detect "no change" by
    // identity.
    return result.size() == types.size() ? type : getUnionType(result, type.getSource());
  }

  /**
   * True when the type resolves to at least one declaration that is a JSClass and not an
   * interface; non-resolvable types are never class types.
   */
  private static boolean isClassType(@NotNull JSType type) {
    if (!(type instanceof JSResolvableType)) {
      return false;
    }
    JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    Collection<JSClass> classes = info.getDeclarationsOfType(JSClass.class);
    return !classes.isEmpty() && classes.stream().anyMatch(el -> !el.isInterface());
  }

  /**
   * True only when the first member and every later member resolve to enum literals whose base
   * types are equivalent to the first one's. Any non-resolvable or non-enum-literal member gives
   * false. types.get(0) is read without a size check, so the list must not be empty.
   */
  private static boolean isSubsetOfOneEnumLiteral(@NotNull List<JSType> types) {
    JSType first = types.get(0);
    if (first instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)first).resolveType();
      if (info.isEnumLiteral()) {
        JSType type = TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)first);
        for (int i = 1; i < types.size(); i++) {
          JSType next = types.get(i);
          if (!(next instanceof JSResolvableType)) {
            return false;
          }
          JSResolvedTypeInfo typeInfo = ((JSResolvableType)next).resolveType();
          if (!typeInfo.isEnumLiteral()) {
            return false;
          }
          JSType nextType = TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)next);
          if (!type.isEquivalentTo(nextType, null, true)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Is base types of derived assignable to base
   * <br>@base@ type always should be resolved (JSNamedType.resolveType)
   */

  public static boolean hasBaseType(@NotNull JSNamedType derived, @Nullable JSType base) {
    // base is passed first to the named-type check, so the question asked is whether derived is
    // class-assignable to base. An intersection base succeeds when derived matches any one of its
    // parts. Union, null and other bases give false.
    if (base instanceof JSNamedType) {
      return TypeScriptTypeHelper.areNamedTypesClassAssignable((JSNamedType)base, derived).isAssignable();
    }
    else if (base instanceof JSIntersectionTypeImpl) {
      return StreamEx.of(((JSIntersectionTypeImpl)base).getTypes()).anyMatch(el -> hasBaseType(derived, el));
    } else {
      return false;
    }
  }

  public static boolean isTypeSubtypeOf(@Nullable JSType subType,
                                        @Nullable JSType superType,
                                        @NotNull ProcessingContext processingContext) {
    // A missing side is never a subtype, so the relation below is not asked about nulls.
    if (subType == null || superType == null) return false;
    // The context must carry SUBTYPING_CONTEXT, as the one from
    // JSTypeComparingContextService.getSubtypingProcessingContext does in subtypeReduction.
    assert processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null;
    return isTypeRelatedTo(subType, superType, processingContext);
  }

  public static boolean areTypesComparable(@Nullable JSType type1, @Nullable JSType type2, @Nullable ProcessingContext context) {
    // Comparability holds if either direction relates, so the order of type1 and type2 does not
    // matter.
    return isTypeComparableTo(type1, type2, context) || isTypeComparableTo(type2, type1, context);
  }

  /**
   * Example: a plain string source against a number target passes. A string literal source such as
   * "a" fails, and so does any primitive literal target. A two-member true|false union target
   * counts as boolean.
   */
  public static boolean isCoercibleUnderDoubleEquals(@Nullable JSType source, @Nullable JSType target) {
    if (source == null || target == null) {
      return false;
    }

    return isCoercibleSource(source) && isCoercibleTarget(target);
  }

  private static boolean isCoercibleSource(@NotNull JSType type) {
    // String and number literal types are rejected even though they may also be string or number
    // types, so a source like 1 is not coercible.
    return !(type instanceof JSStringLiteralTypeImpl)
           && !(type instanceof JSNumberLiteralTypeImpl)
           && (type instanceof JSStringType || type instanceof JSNumberType || type instanceof JSBooleanType);
  }

  private static boolean isCoercibleTarget(@NotNull JSType type) {
    // The true|false union is tested first because its members are literals and would otherwise be
    // rejected by the literal check below.
    if (isBooleanUnionType(type)) {
      return true;
    }
    return !(type instanceof JSPrimitiveLiteralType)
           && (type instanceof JSStringType || type instanceof JSNumberType || type instanceof JSBooleanType);
  }

  public static boolean isTypeComparableTo(@Nullable JSType type, @Nullable JSType target, @Nullable ProcessingContext context) {
    // A source union succeeds if any member is comparable. A target union succeeds if the source
    // relates to any member. If nothing matched, control falls through and the whole types are
    // related as a last attempt.
    if (type instanceof JSUnionType) {
      for (JSType sourceType : ((JSUnionType)type).getTypes()) {
        if (isTypeComparableTo(sourceType, target, context)) {
          return true;
        }
      }
    }
    else if (target instanceof JSUnionType) {
      for (JSType targetType : ((JSUnionType)target).getTypes()) {
        if (isTypeRelatedTo(type, targetType, context)) {
          return true;
        }
      }
    }
    return isTypeRelatedTo(type, target, context);
  }

  @NotNull
  public static JSType mapType(@NotNull JSType type, Function<? super JSType, ? extends JSType> function) {
    // never passes through untouched, and the function is not applied to it. A union is mapped
    // member by member through transformTypes. Any other type gets the function applied exactly
    // once.
    if (type instanceof TypeScriptNeverJSTypeImpl) {
      return type;
    }
    else if (type instanceof JSUnionType) {
      return ((JSUnionType)type).transformTypes(function::fun);
    }
    else {
      return function.fun(type);
    }
  }

  public static boolean isTypeAssignableTo(@Nullable JSType tt, @Nullable JSType st, @Nullable ProcessingContext processingContext) {
    // Assignability is the same relation as isTypeRelatedTo. The names tt and st follow
    // target-last order: tt is the source, st the target.
    return isTypeRelatedTo(tt, st, processingContext);
  }

  public static JSType getCanonicalType(@Nullable JSType type) {
    // Only one level of decoration is removed before exotic string literals are canonicalized.
    if (type instanceof JSDecoratedType) {
      type = ((JSDecoratedType)type).getOriginalType();
    }
    return getCanonicalTypeForExoticLiterals(type);
  }

  @Contract("!null->!null")
  public static JSType getCanonicalTypeForExoticLiterals(@Nullable JSType type) {
    // Only exotic string literals are rewritten to their simple literal form. Every other type,
    // including null, is returned as it is.
    if (type instanceof JSExoticStringLiteralType) {
      //ts special case
      return ((JSExoticStringLiteralType)type).asSimpleLiteralType();
    } else {
      return type;
    }
  }

  public static boolean isTypeRelatedTo(@Nullable JSType type, @Nullable JSType target, @Nullable ProcessingContext processingContext) {
    // Both sides are normalized with getRegularTypeOfLiteralType, so widening and non-widening
    // forms of the same literal compare alike. The target decides acceptance. A null target is
    // never related; a null source is still passed on.
    return target != null
           && getRegularTypeOfLiteralType(target).isDirectlyAssignableType(getRegularTypeOfLiteralType(type), processingContext);
  }

  public static boolean typeMaybeAssignableTo(@Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    // Example: string|number is maybe assignable to number because one member is. A non-union
    // source needs full assignability.
    if (source instanceof JSUnionType) {
      return ((JSUnionType)source).getTypes().stream().anyMatch(el -> typeMaybeAssignableTo(el, target, context));
    }
    else {
      return isTypeAssignableTo(source, target, context);
    }
  }

  @Contract("!null -> !null; null -> null")
  public static JSType expandAndOptimizeTypeRecursive(@Nullable JSType type) {
    // Null maps to null. Otherwise the full expansion is delegated to substitute() with no
    // explicit context.
    if (type == null) {
      return null;
    }
    return type.substitute();
  }

  @Deprecated
  @Contract("!null->!null")
  public static JSType expandAliasesRecursive(@Nullable JSType originalType) {
    if (originalType == null) {
      return null;
    }
    // Evaluable-only types are returned without substitution. A null substitution result becomes
    // any with the original source, so non-null input never yields null.
    if (originalType instanceof JSEvaluableOnlyType) {
      return originalType;
    }
    JSType type = originalType.substitute(new JSTypeSubstitutionContextImpl());
    return type == null ? JSAnyType.get(originalType.getSource()) : type;
  }

  public static boolean isInstantiableNonPrimitive(@NotNull JSType type) {
    // Mapped, generic-parameter and conditional types count as instantiable non-primitives. keyof
    // is the only instantiable primitive, and isInstantiable accepts both groups.
    return type instanceof TypeScriptMappedJSTypeImpl ||
           type instanceof JSGenericParameterImpl ||
           type instanceof TypeScriptConditionalTypeJSTypeImpl
      ;
  }

  public static boolean isInstantiablePrimitive(@NotNull JSType type) {
    return type instanceof JSKeyofType;
  }

  public static boolean isInstantiable(@NotNull JSType type) {
    return isInstantiableNonPrimitive(type) || isInstantiablePrimitive(type);
  }

  @Nullable
  public static JSType expandUnionOrIntersectionType(@NotNull JSType originalType, @NotNull JSTypeSubstitutionContext context) {
    // The cast is unchecked, so originalType must be a union or intersection.
    final List<JSType> types = ((JSUnionOrIntersectionType)originalType).getTypes();
    final List<JSType> expandedTypes = ContainerUtil.map(types, sub -> {
      // Members that substitute to null become any with the original's source, keeping the member
      // count unchanged.
      JSType expandSub = context.substituteNested(sub);
      return expandSub == null ? JSAnyType.get(originalType.getSource()) : expandSub;
    });
    // If every member came back as the same instance, the original is returned, so unchanged input
    // keeps its identity; otherwise createTypeBy rebuilds a type of the same kind.
    if (ContainerUtil.equalsIdentity(types, expandedTypes)) {
      return originalType;
    }
    return createTypeBy(originalType, expandedTypes);
  }

  @NotNull
  public static JSType getKeyOfConstraintType(@Nullable PsiElement context) {
    // Without a context element, an empty TypeScript source is used and no tsconfig is consulted.
    final JSTypeSource jsTypeSource = context == null ? JSTypeSource.EMPTY_TS
                                                      : JSTypeSourceFactory.createTypeSource(context, true);
    TypeScriptConfig tsConfig = context == null ? null : TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile());
    // With keyofStringsOnly set in the file's tsconfig, the constraint is plain string. Otherwise
    // it is a union of the named types listed in JSCommonTypeNames.KEYOF_TYPES.
    if (tsConfig != null && tsConfig.keyofStringsOnly()) {
      return JSNamedTypeFactory.createType("string", jsTypeSource, JSContext.INSTANCE);
    }
    List<JSType> types = ContainerUtil.map(JSCommonTypeNames.KEYOF_TYPES,
                                           typeName -> JSNamedTypeFactory.createType(typeName, jsTypeSource, JSContext.INSTANCE));
    return new JSCompositeTypeImpl(jsTypeSource, types);
  }

  /*
    Rebuilds a union or intersection of the same kind as originalType from the given types
  */
  @NotNull
  private static JSType createTypeBy(@NotNull JSType originalType, @NotNull List<JSType> expandedTypes) {
    // If originalType is none of the three kinds tested, the expanded members are discarded and
    // originalType is returned unchanged.
    if (originalType instanceof JSContextualUnionTypeImpl) {
      return new JSContextualUnionTypeImpl(originalType.getSource(), expandedTypes);
    }
    else if (originalType instanceof JSCompositeTypeImpl) {
      return new JSCompositeTypeImpl(originalType.getSource(), expandedTypes);
    }
    else if (originalType instanceof JSIntersectionTypeImpl) {
      return new JSIntersectionTypeImpl(originalType.getSource(), expandedTypes);
    }
    return originalType;
  }

  @NotNull
  public static JSType filterType(@Nullable JSType type, @NotNull Predicate<? super JSType> filter, @NotNull PsiElement context) {
    // Null filters to never, sourced from the context element.
    if (type == null) {
      return new TypeScriptNeverJSTypeImpl(JSTypeSourceFactory.createTypeSource(context, true));
    }
    else if (type instanceof JSDecoratedType) {
      JSDecoratedType decorated = (JSDecoratedType)type;
      JSType original = decorated.getOriginalType();
      JSType filtered = filterType(original, filter, context);
      // When the filter leaves never, the decoration is dropped and never is returned bare. When
      // the original passes unchanged, the decorated instance itself is returned.
      if (filtered instanceof TypeScriptNeverJSTypeImpl) {
        return filtered;
      }
      if (filtered == original) {
        return type;
      }
      return new JSDecoratedTypeImpl(
        type.getSource(),
        filtered,
        decorated.getDecorations()
      );
    }
    else if (type instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)type).getTypes();
      // The predicate sees each union member, never the union as a whole. Example: string|number
      // with a filter accepting only string gives getUnionType([string]). When every member
      // passes, the same union instance is returned.
      List<JSType> resultTypes = ContainerUtil.filter(types, el -> filter.apply(el));
      if (types.size() == resultTypes.size()) {
        return type;
      } else {
        return getUnionType(resultTypes, type.getSource());
      }
    } else {
      // A single type is kept when accepted. Otherwise it becomes never with the same source.
      return filter.apply(type) ? type : new TypeScriptNeverJSTypeImpl(type.getSource());
    }
  }

  public static boolean isBooleanUnionType(@NotNull JSType type) {
    // True only for a union of exactly two boolean literal members, e.g. true|false.
    // true|false|undefined gives false.
    if (!(type instanceof JSUnionType)) {
      return false;
    }
    List<JSType> types = ((JSUnionType)type).getTypes();
    if (types.size() != 2) {
      return false;
    }
    JSType type1 = types.get(0);
    JSType type2 = types.get(1);
    if (type1 instanceof JSBooleanLiteralTypeImpl && type2 instanceof JSBooleanLiteralTypeImpl) {
      // The assertion requires the two literals to differ, so a union holding true twice is not
      // expected here.
      assert ((JSBooleanLiteralTypeImpl)type1).getLiteral() != ((JSBooleanLiteralTypeImpl)type2).getLiteral();
      return true;
    }
    return false;
  }

  @Nullable
  public static JSType getAsUnionIfBooleanOrEnum(@Nullable JSType type) {
    // Enums with literal values are expanded first. Only a primitive, non-literal boolean is then
    // expanded to a fresh true|false union, built anew on every call.
    type = getAsUnionTypeIfEnumWithLiterals(type);
    if (type instanceof JSBooleanType && ((JSBooleanType)type).isPrimitive() && !(type instanceof JSBooleanLiteralTypeImpl)) {
      // todo caching?
      JSTypeSource source = type.getSource();
      JSBooleanLiteralTypeImpl trueType = new JSBooleanLiteralTypeImpl(true, true, source);
      JSBooleanLiteralTypeImpl falseType = new JSBooleanLiteralTypeImpl(false, true, source);
      return new JSCompositeTypeImpl(source, trueType, falseType);
    }

    return type;
  }

  /**
   * Key under which getAsUnionTypeIfEnumWithLiterals caches the computed enum member union on the
   * type instance.
   */
  private static final JSType.LocalTypeKey ENUM_VALUES_UNION_TYPE_KEY = JSType.createLocalTypeKey("enum.values.union.type");

  /**
   * Can be used only once an enum, if results should be compared by identity
   */
  @Contract("!null -> !null")
  public static JSType getAsUnionTypeIfEnumWithLiterals(@Nullable JSType type) {
    // Only TypeScript resolvable types whose resolved info is an enum with literal values are
    // expanded. The union is computed once per type instance; when createEnumValuesUnionType gives
    // null, the type itself is cached and returned.
    if (type instanceof JSResolvableType && type.isTypeScript()) {
      final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      if (info.isEnumWithLiteralValues()) {
        return type.getLocalCachedType(() -> {
          final JSType result = createEnumValuesUnionType(type, info);
          return result == null ? type : result;
        }, ENUM_VALUES_UNION_TYPE_KEY);
      }
      else {
        return type;
      }
    }
    else {
      return type;
    }
  }

  @NotNull
  public static JSType getUnionType(@NotNull Collection<? extends JSType> resultTypes, @NotNull JSTypeSource source) {
    // The trailing true flag is passed to getCommonType on every call, so all unions built here
    // are created the same way.
    return JSCompositeTypeImpl.getCommonType(resultTypes, source, true);
  }

  @Contract("!null -> !null")
  public static JSType getRegularTypeOfLiteralType(@Nullable JSType valueType) {
    // Exotic literals are canonicalized and the type unwrapped before inspection. A widening
    // literal such as 1 becomes a non-widening copy. Non-literals and already non-widening
    // literals are returned unchanged.
    valueType = JSTypeUtils.unwrapType(getCanonicalTypeForExoticLiterals(valueType));
    if (valueType instanceof JSLiteralType && ((JSLiteralType)valueType).allowWidening()) {
      return ((JSLiteralType)valueType).copyWithAllowWidening(false);
    }
    else {
      return valueType;
    }
  }

  @Nullable
  public static JSType createEnumValuesUnionType(@NotNull JSType elementType, @NotNull JSResolvedTypeInfo resolvedType) {
    // Example: an enum type with text E whose declaration has fields A and B yields the union
    // E.A|E.B, built from named types whose sources are the fields. Null is returned when there is
    // no enum declaration or no field at all.
    final Collection<TypeScriptEnum> enums = resolvedType.getDeclarationsOfType(TypeScriptEnum.class);
    if (enums.isEmpty()) {
      return null;
    }

    final List<JSType> combinedTypeMembers = ContainerUtil.newSmartList();
    for (TypeScriptEnum enumDeclaration : enums) {
      for (JSElement member : enumDeclaration.getFields()) {
        combinedTypeMembers.add(JSNamedTypeFactory.createType(elementType.getTypeText() + "." + member.getName(),
                                                              JSTypeSourceFactory.createTypeSource(member, true), JSTypeContext.INSTANCE,
                                                              false));
      }
    }

    return combinedTypeMembers.isEmpty() ? null : new JSCompositeTypeImpl(
      JSTypeSourceFactory.createTypeSource(elementType.getSourceElement(), true),
      combinedTypeMembers
    );
  }

  @Nullable
  public static JSType getBestChoiceType(@Nullable JSType lType, @Nullable JSType rType, @NotNull PsiElement context) {
    // A null side yields the other. An any side yields the other side copied as non-strict.
    // Outside TypeScript, the dialect's common type is used.
    if (lType == null) {
      return rType;
    }
    if (rType == null) {
      return lType;
    }
    if (lType instanceof JSAnyType) {
      return replaceTypeSourceByNotStrict(rType);
    }
    if (rType instanceof JSAnyType) {
      return replaceTypeSourceByNotStrict(lType);
    }

    if (!DialectDetector.isTypeScript(context)) {
      return JSTypeUtils.getCommonType(lType, rType, DialectDetector.dialectOfElement(context), true);
    }

    // tsc
    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(context);
    // If exactly one direction is assignable, the wider side wins. For example, if r is assignable
    // to l but not the reverse, l is returned. Mutual or absent assignability falls through to a
    // union reduced by subtypeReduction.
    boolean lToR = isTypeAssignableTo(lType, rType, processingContext);
    boolean rToL = isTypeAssignableTo(rType, lType, processingContext);

    if (rToL && !lToR) {
      return lType;
    }
    else if (lToR && !rToL) {
      return rType;
    }

    JSType commonType = JSCompositeTypeImpl.getCommonType(lType, rType, JSTypeSourceFactory.createTypeSource(context, true), true);
    return subtypeReduction(commonType, context);
  }

  @NotNull
  private static JSType replaceTypeSourceByNotStrict(JSType partType) {
    // The copy clears the strict flag recursively, so nested parts are not strict either.
    return JSTypeUtils.copyWithStrictRecursive(partType, false);
  }

  public static boolean checkEnumTypeForPrimitive(@NotNull JSResolvedTypeInfo resolvedType, @NotNull Class<?> primitiveClass) {
    // todo handle union of enum types, check base
    final JSType propType = resolvedType.getEnumConstValue().getExpandedJSType(null);
    return primitiveClass.isInstance(propType); // todo JSStringLiteralTypeImpl
  }

  @NotNull
  public static ThreeState areExplicitAssignableByNames(@NotNull String lText, @NotNull String rText) {
    // Name-only shortcut. YES when rText names a type known to fit lText, e.g. ("PromiseLike",
    // "Promise"). NO only for ("Array", "ReadonlyArray"). Every other pair, including unlisted
    // lText values, gives UNSURE, meaning names alone do not decide.
    switch (lText) {
      case "ReadonlyArray":
        return "Array".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
      case "PromiseLike":
        return "Promise".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
      case "ArrayLike":
      case "ConcatArray":
        return JSCommonTypeNames.ARRAY_LIKE_CLASSES.contains(rText) ? ThreeState.YES : ThreeState.UNSURE;
      case "Iterable":
        return "ReadonlyArray".equals(rText) || "Array".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
      case "Array":
        return "ReadonlyArray".equals(rText) ? ThreeState.NO : ThreeState.UNSURE;
    }
    return ThreeState.UNSURE;
  }

  @NotNull
  public static JSCacheableTypeTransformerResolvedIdBase genericParametersToAnyTransformer() {
    // Each generic parameter passed to fun becomes any with the same source. Every other type is
    // returned as the same instance.
    return new JSCacheableTypeTransformerResolvedIdBase() {
      @Override
      public @NotNull JSType fun(@NotNull JSType t) {
        return (t instanceof JSGenericParameterImpl) ? JSAnyType.get(t.getSource()) : t;
      }
    };
  }
}
