/*
 * Infers the types that generic type parameters take at JavaScript and TypeScript call sites, and
 * applies generic arguments read from a qualifier's type. For a call, each argument type is
 * matched against its parameter type in an order computed by reorderByDependencies, and the
 * candidate types found for each generic id are collected in a JSGenericMappings.
 * intersectGenerics then reduces those candidates to one type per id, with literal candidates
 * widened unless the return type or the call's expected type keeps them. Default type parameter
 * values and the call's expected type matched against the return type add further entries.
 * Matching stores the mappings in the ProcessingContext under ourGenericArgumentsMapKey for the
 * length of one assignability check and clears the key afterwards. For plain JavaScript, generic
 * names come from JSGenericsIndex and are carried up the qualifier's superclass chain.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadType;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSUnknownType;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Getter;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Function;
import com.intellij.util.Functions;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.TreeItem;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Declares no fields, so every method shares state only through its arguments, the
 * JSTypeSubstitutor it returns and the ProcessingContext it is given.
 */
public abstract class JSGenericTypesEvaluatorBase implements JSGenericTypesEvaluator {

  /**
   * Gives a substitutor only when the resolved element is a TypeScriptFunction whose explicit
   * `this` type holds a foreign generic parameter; the qualifier's type is then matched against
   * that declared type. The Getter is called only on that path, so callers can defer working out
   * the qualifier type.
   */
  @NotNull
  public static JSTypeSubstitutor getTypeSubstitutorForExplicitThisParameterType(@NotNull Getter<? extends JSType> qualifierType,
                                                                                 @Nullable PsiElement resolvedFunction) {
    if (!(resolvedFunction instanceof TypeScriptFunction)) return JSTypeSubstitutor.EMPTY;
    JSType definedType = ((TypeScriptFunction)resolvedFunction).getExplicitThisType();
    if (JSTypeUtils.hasForeignGenericParameter(definedType)) {
      return findAndIntersectGenericsTypeValues(qualifierType.get(), definedType, resolvedFunction);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * For a qualified reference such as `a.b`, the returned function rewrites a type through
   * evaluateJSGenericsFromQualifier with `a` as qualifier. For an unqualified or null expression
   * it returns identity, and types pass through unchanged.
   */
  @NotNull
  protected Function.Mono<JSType> getJSQualifierGenericsRemapper(@Nullable JSExpression methodExpression) {
    if (methodExpression instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if (qualifier != null) {
        return type -> evaluateJSGenericsFromQualifier(type, qualifier);
      }
    }
    return Functions.id();
  }


  /**
   * When the call gives type arguments explicitly, defaults must not be seeded, so the substitutor
   * is empty. Otherwise each type parameter gets its default type.
   */
  @NotNull
  protected static JSTypeSubstitutor getDefaultTypeSubstitutor(@NotNull PsiElement typeParametersOwner, @NotNull JSCallItem callItem) {
    if (JSTypeUtils.hasTypeArguments(callItem)) return JSTypeSubstitutor.EMPTY;
    return getSubstitutorForDefaultParameters(typeParametersOwner);
  }

  /**
   * Maps each named type parameter of the owner to its default, or else its constraint, or else
   * TypeScript unknown. For `class Box<T = string>`, T maps to string. Owners that are not
   * TypeScriptTypeParameterListOwner give an empty substitutor.
   */
  @NotNull
  public static JSTypeSubstitutor getSubstitutorForDefaultParameters(@NotNull PsiElement typeParametersOwner) {
    if (!(typeParametersOwner instanceof TypeScriptTypeParameterListOwner)) return JSTypeSubstitutor.EMPTY;

    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(typeParametersOwner);
    if (parameters.length == 0) {
      // A constructor declares no type parameters of its own, so the defaults of its containing
      // class are used instead. Interfaces are skipped, and so is a constructor with no containing
      // class.
      if (typeParametersOwner instanceof JSFunction && ((JSFunction)typeParametersOwner).isConstructor()) {
        JSClass jsClass = JSUtils.getMemberContainingClass(typeParametersOwner);
        if (jsClass != null && !jsClass.isInterface()) {
          return getSubstitutorForDefaultParameters(jsClass);
        }
      }
      return JSTypeSubstitutor.EMPTY;
    }
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    for (TypeScriptTypeParameter parameter : parameters) {
      final String name = parameter.getName();
      // A type parameter without a name is left out, so it gets no entry at all.
      if (name != null) {
        JSTypeSubstitutor.JSTypeGenericId id = parameter.getGenericId();
        JSType type = getTypeParameterDefaultType(parameter);
        substitutor.put(id, type);
      }
    }
    return substitutor;
  }

  /**
   * Collects the generic ids declared by the resolved function. Any other element gives an empty
   * set, and reorderByDependencies then finds no dependencies.
   */
  @NotNull
  protected static Set<JSTypeSubstitutor.JSTypeGenericId> getGenericNames(@Nullable PsiElement resolvedFunction) {
    if (resolvedFunction instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(resolvedFunction);
      return Arrays.stream(parameters).map(p -> p.getGenericId()).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  /**
   * Walks every part of the type recursively. For each generic parameter whose id belongs to
   * `generics`, it adds that id under the key `ownName`, which is the argument index. Ids of
   * generics foreign to the function are ignored. A null type adds nothing.
   */
  protected static void addGenericDependencyFromType(@NotNull Set<JSTypeSubstitutor.JSTypeGenericId> generics,
                                                     @NotNull MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results,
                                                     int ownName,
                                                     @Nullable JSType type) {
    if (type == null) return;
    type.accept(new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSType(@NotNull JSType type) {
        if (type instanceof JSGenericParameterImpl && generics.contains(((JSGenericParameterImpl)type).getGenericId())) {
          results.putValue(ownName, ((JSGenericParameterImpl)type).getGenericId());
        }
      }
    });
  }

  /**
   * Returns the argument indices 0..argumentsLength-1 in a new order. The comparator puts r1
   * before r2 when r1's parameter mentions any generic id that r2's parameter also mentions, and
   * after it otherwise. It returns 0 only when both lookups give the same collection instance.
   */
  @NotNull
  protected static Integer[] reorderByDependencies(int argumentsLength,
                                                   @NotNull List<? extends JSType> parameterTypes,
                                                   @NotNull Set<JSTypeSubstitutor.JSTypeGenericId> generics) {
    Integer[] result = new Integer[argumentsLength];
    MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results = new MultiMap<>();
    // Starts from the identity order; sorting only permutes these indices, so every index appears
    // exactly once.
    for (int i = 0; i < argumentsLength; i++) {
      result[i] = i;
      // Arguments beyond the declared parameters record no generic ids.
      if (i < parameterTypes.size()) {
        addGenericDependencyFromType(generics, results, i, parameterTypes.get(i));
      }
    }

    Arrays.sort(result, (r1, r2) -> {
      Collection<JSTypeSubstitutor.JSTypeGenericId> all1 = results.get(r1);
      Collection<JSTypeSubstitutor.JSTypeGenericId> all2 = results.get(r2);
      if (all1 == all2) return 0;
      return all1.stream().anyMatch(i -> all2.contains(i)) ? -1 : 1;
    });
    return result;
  }


  /**
   * Falls back from the declared default to the constraint, then to unknown. For `<T extends
   * string>` the result is string, and for a bare `<T>` it is JSUnknownType.TS_INSTANCE.
   */
  @NotNull
  protected static JSType getTypeParameterDefaultType(@NotNull final TypeScriptTypeParameter parameter) {
    TypeScriptType defaultType = parameter.getDefault();
    if (defaultType == null) {
      defaultType = parameter.getTypeConstraint();
    }
    return defaultType == null ? JSUnknownType.TS_INSTANCE : defaultType.getJSType();
  }

  /**
   * Rejects null and keeps any type that is not a JSUtilType. Among utility types, only arrays and
   * function types can carry generic parameters.
   */
  @Contract("null->false")
  protected static boolean canHaveGenericParameters(@Nullable JSType type) {
    if (type == null) {
      return false;
    }
    if (type instanceof JSUtilType) {
      return type instanceof JSArrayType || type instanceof JSFunctionType;
    }
    return true;
  }

  /**
   * A paramToSkip of -1 means an ordinary inference pass, seeded with default type arguments. Any
   * other value marks a contextual pass over overloads that leaves that one argument out and adds
   * no defaults. Values inferred from the arguments are put after the defaults. An element that is
   * neither a function item nor a typed element whose type expands to a function type yields only
   * the defaults.
   */
  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                       @NotNull JSCallItem callItem,
                                                       @Nullable GenericErrorReporter reporter,
                                                       @NotNull Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments,
                                                       int paramToSkip) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    if (paramToSkip == -1) {
      result.putAll(getDefaultTypeSubstitutor(resolvedFunction, callItem));
    }

    if (resolvedFunction instanceof JSFunctionItem) {
      // This flag makes the argument types contextual, routes them through the overload mapping,
      // and skips literal widening later on.
      final boolean isContextualWithOverloads = paramToSkip != -1;

      final List<JSType> argumentTypes = callItem.getArgumentTypes(isContextualWithOverloads);
      final int length = argumentTypes.size();
      // Pads the parameter list with the rest parameter's type so that every extra argument still
      // has a parameter to match against.
      final List<JSType> parameterTypes = getParameterTypesForInference(((JSFunctionItem)resolvedFunction).getParameters(), length);

      // Only generics that the call did not give explicitly are open to inference.
      final Condition<JSType> condition = getExcludeExplicitArgumentsCondition(explicitArguments);
      doInferParameters(resolvedFunction, callItem, reporter, paramToSkip, result, isContextualWithOverloads, argumentTypes, parameterTypes, condition);
    } else if (resolvedFunction instanceof JSTypeInfoOwner) {
      JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(((JSTypeInfoOwner)resolvedFunction).getJSType());
      if (type instanceof JSFunctionType) {
        final boolean isContextualWithOverloads = paramToSkip != -1;

        final List<JSType> argumentTypes = callItem.getArgumentTypes(isContextualWithOverloads);
        // Each parameter of the function type is cast to JSParameterTypeDecorator, and its
        // inferred type is used as the parameter type. A rest parameter is not padded on this
        // path.
        List<JSType> parameterTypes = ContainerUtil.map(((JSFunctionType)type).getParameters(), parameter -> ((JSParameterTypeDecorator)parameter).getInferredType());

        final Condition<JSType> condition = getExcludeExplicitArgumentsCondition(explicitArguments);
        doInferParameters(resolvedFunction, callItem, reporter, paramToSkip, result, paramToSkip != -1, argumentTypes, parameterTypes, condition);
      }
    }
    return result;
  }

  /**
   * Argument mappings are computed first, because the return-type step needs them: a generic is
   * inferred from the expected type only when the arguments gave no candidate for it. The reduced
   * argument candidates are put into `result` last, after the return-type entries.
   */
  private void doInferParameters(@NotNull PsiElement resolvedFunction,
                                 @NotNull JSCallItem callItem,
                                 @Nullable GenericErrorReporter reporter,
                                 int paramToSkip,
                                 @NotNull JSTypeSubstitutor result,
                                 boolean isContextualWithOverloads, @NotNull List<JSType> argumentTypes, @NotNull List<JSType> parameterTypes, @NotNull Condition<JSType> condition) {
    final JSGenericMappings genericArguments =
      inferGenericArgumentsFromCall(argumentTypes, parameterTypes, paramToSkip, resolvedFunction, condition, isContextualWithOverloads, callItem);

    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping = genericArguments.getMapping();
    result.putAll(
      getTypeSubstitutorForReturnType(resolvedFunction, callItem, Conditions.and(condition, type -> {
        // process T only when there are no candidates for it in the mapping
        if (type instanceof JSGenericParameterImpl) {
          return !mapping.containsKey(((JSGenericParameterImpl)type).getGenericId());
        }
        return true;
      }))
    );
    result.putAll(intersectGenericsForCall(genericArguments, resolvedFunction, reporter));
  }

  /**
   * Accepts only generic parameter types whose id was not given explicitly; every non-generic type
   * is rejected. For `f<string>(x)` on `<T, U>`, the explicit set is {T}, so only U is accepted.
   */
  @NotNull
  public static Condition<JSType> getExcludeExplicitArgumentsCondition(@NotNull Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments) {
    return type -> type instanceof JSGenericParameterImpl && !explicitArguments.contains(((JSGenericParameterImpl)type).getGenericId());
  }

  /**
   * Runs only for a JSFunction with a written return type that is called from an expression, and
   * only when that return type mentions a generic the condition accepts. The expected type of the
   * call is then matched against the return type. If the expected type is `Promise<number>` and
   * the return type is `Promise<T>`, the result maps T to number.
   */
  @NotNull
  protected JSTypeSubstitutor getTypeSubstitutorForReturnType(@NotNull PsiElement resolvedFunction,
                                                              @NotNull JSCallItem callItem,
                                                              @NotNull Condition<? super JSType> condition) {
    if (resolvedFunction instanceof JSFunction && callItem instanceof JSExpression) {
      final JSFunction function = (JSFunction)resolvedFunction;

      PsiElement typeElement = function.getReturnTypeElement();
      if (typeElement != null) {
        final JSType returnType = function.getReturnType();
        if (JSTypeUtils.hasTypes(returnType, false, condition)) {
          JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)callItem, JSExpectedTypeKind.CONTEXTUAL_FOR_INFERENCE);
          return findAndIntersectGenericsTypeValues(expectedType, returnType, resolvedFunction);
        }
      }
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Takes one simple type per declared parameter. If a rest parameter exists and there are more
   * arguments than parameters, its type is repeated to fill the gap. For `(a: T, ...r: U[])` with
   * 4 arguments, the list becomes [T, U[], U[], U[]]. With fewer arguments the list is not
   * shortened.
   */
  @NotNull
  private static List<JSType> getParameterTypesForInference(@NotNull final JSParameterItem[] parameters, int argumentsLength) {
    List<JSType> parameterTypes = ContainerUtil.newSmartList();

    JSType restParameterType = null;
    for (JSParameterItem parameter : parameters) {
      JSType parameterType = parameter.getSimpleType();

      parameterTypes.add(parameterType);
      if (parameter.isRest()) restParameterType = parameterType;
    }
    if (restParameterType != null && argumentsLength > parameterTypes.size()) {
      for (int i = parameterTypes.size(); i < argumentsLength; i++) {
        parameterTypes.add(restParameterType);
      }
    }
    return parameterTypes;
  }

  /**
   * Reduces the argument candidates per id, then applies two adjustments to ids that already got a
   * value. First, when every candidate is a literal type, the value is replaced by that single
   * literal, or by a composite of all of them, instead of whatever single type the intersection
   * picked. Second, the deep mapping is reduced as well and substituted into every value.
   */
  private static JSTypeSubstitutor intersectGenericsForCall(@NotNull JSGenericMappings applyingContext, @NotNull PsiElement context,
                                                            @Nullable GenericErrorReporter reporter) {
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping = applyingContext.getMapping();
    JSTypeSubstitutor result = intersectGenerics(mapping, context, reporter);

    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : mapping.entrySet()) {
      JSTypeSubstitutor.JSTypeGenericId key = entry.getKey();
      // Ids that addTypesForParameter left unset, such as those with implicitly typed candidates
      // and no common type, stay unset here too.
      if (!result.containsId(key)) continue;
      Collection<JSType> types = entry.getValue();

      if (types != null && types.stream().allMatch(t -> t instanceof JSLiteralType)) {
        result.put(
          key,
          types.size() == 1 ? types.iterator().next() : new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(context, true), new ArrayList<>(types))
        );
      }
    }

    // The deep mapping is reduced without a reporter, so a failure to find a common type there
    // reports no error.
    JSTypeSubstitutor deepSubstitutor = intersectGenerics(applyingContext.getDeepMapping(), context, null);
    for (JSTypeSubstitutor.JSTypeGenericId key : result.keys()) {
      result.put(key, JSTypeUtils.applyGenericArguments(result.get(key), deepSubstitutor));
    }
    return result;
  }

  /**
   * Produces one entry per id that has a usable candidate. The comparing context is the cached one
   * for `context`, or null when there is no context element. Each id is expected to carry at least
   * one candidate.
   */
  @NotNull
  protected static JSTypeSubstitutor intersectGenerics(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> map,
                                                       @Nullable PsiElement context,
                                                       @Nullable GenericErrorReporter reporter) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    ProcessingContext processingContext = context == null ? null : JSTypeComparingContextService.getProcessingContextWithCache(context);

    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : map.entrySet()) {
      Collection<JSType> rawTypes = entry.getValue();
      assert rawTypes.size() > 0;
      JSTypeSubstitutor.JSTypeGenericId parameterName = entry.getKey();
      addTypesForParameter(rawTypes, parameterName, result, processingContext, reporter);
    }

    return result;
  }

  /**
   * Picks one type from the candidates of a generic id. With one candidate, that candidate is used
   * directly. Otherwise generic parameters, nulls and null or undefined types are filtered out,
   * and the rest are intersected; if nothing survives the filter, all candidates are intersected.
   * Candidates [number, string], both strictly sourced, have no common type: string, the first, is
   * used, and an error is reported because there were two.
   */
  private static void addTypesForParameter(@NotNull Collection<JSType> rawTypes,
                                           @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId,
                                           @NotNull JSTypeSubstitutor result,
                                           @Nullable ProcessingContext processingContext,
                                           @Nullable GenericErrorReporter reporter) {
    if (rawTypes.size() == 0) {
      return;
    }
    if (rawTypes.size() == 1) {
      result.put(parameterId, ContainerUtil.getFirstItem(rawTypes));
      return;
    }
    // Checked on the unfiltered candidates, so an implicitly typed generic parameter or null-like
    // candidate also counts.
    boolean hasImplicitly = checkImplicitFlags(rawTypes);
    List<JSType> typesWithoutGenerics =
      ContainerUtil.filter(rawTypes, el -> !(el instanceof JSGenericParameterImpl) && el != null && !JSCompositeTypeBaseImpl.isNullOrUndefinedType(el));
    Collection<JSType> typesToIntersect = typesWithoutGenerics.isEmpty() ? rawTypes : typesWithoutGenerics;

    JSType type = intersectTypes(typesToIntersect, processingContext);
    if (type != null) {
      result.put(parameterId, type);
      return;
    }

    // When any candidate is implicitly typed and no common type exists, the id is left out. An
    // entry already in the caller's substitutor, such as a default, is then not replaced.
    if (hasImplicitly) {
      return;
    }
    if (typesWithoutGenerics.size() > 0) {
      result.put(parameterId, typesWithoutGenerics.get(0));
      if (reporter != null && typesWithoutGenerics.size() > 1) {
        reporter.error("typescript.validation.cannot.find.best.common.type");
      }
    }
  }

  /**
   * Returns true as soon as one candidate has no valuable type or has a source that is not strict.
   */
  private static boolean checkImplicitFlags(@NotNull Collection<? extends JSType> types) {
    boolean hasImplicitly = false;
    for (JSType type : types) {
      JSType valuableType = JSTypeUtils.getValuableType(type);
      if (valuableType == null || !valuableType.isSourceStrict()) {
        hasImplicitly = true;
        break;
      }
    }
    return hasImplicitly;
  }

  /**
   * Looks for a candidate that every other candidate is directly assignable to, and returns null
   * when none is found. Widening literal candidates are tried last, so for [1, number] the sorted
   * order is [number, 1]; number accepts 1, so number is returned.
   */
  @Nullable
  private static JSType intersectTypes(@NotNull Collection<? extends JSType> types, @Nullable ProcessingContext context) {
    ArrayList<JSType> sortedTypes = new ArrayList<>(types);
    // The sort key is 1 for literal types that allow widening and 0 for every other type, so only
    // those literals move to the end.
    ContainerUtil.sort(sortedTypes, Comparator.comparing(el -> el instanceof JSLiteralType && ((JSLiteralType)el).allowWidening() ? 1 : 0));

    JSType firstNamed = null;
    for (JSType type : sortedTypes) {
      if (firstNamed == null && type instanceof JSNamedType) {
        firstNamed = type;
      }
      if (type == null) {
        continue;
      }

      // A TypeScript candidate whose valuable type is not strictly sourced is never returned, but
      // it is still checked against the other candidates.
      JSTypeSource source = type.getSource();
      if (source.isTypeScript()) {
        JSType currentType = JSTypeUtils.getValuableType(type);
        if (!currentType.getSource().isStrict()) {
          continue;
        }
      }

      boolean result = true;
      // The check runs over the original collection and skips only the same instance. An equal
      // candidate held in another instance is still checked for assignability.
      for (JSType jsType : types) {
        if (jsType != type && !type.isDirectlyAssignableType(jsType, context)) {
          result = false;
          break;
        }
      }
      if (result) {
        return type;
      }
    }

    return null;
  }

  /**
   * Wraps each argument type in a lazy supplier, so an argument is only evaluated when a parameter
   * actually needs it. In the contextual overload mode the mapping is returned as inferred.
   * Otherwise literal candidates are widened for the parameters that received an argument.
   */
  @NotNull
  protected final JSGenericMappings inferGenericArgumentsFromCall(@NotNull List<? extends JSType> argumentTypes,
                                                            @NotNull List<? extends JSType> parameterTypes,
                                                            int callArgumentToSkip,
                                                            @NotNull PsiElement resolvedFunction,
                                                            @NotNull Condition<? super JSType> acceptableGenericArguments,
                                                            boolean isContextualWithOverloads,
                                                            @Nullable JSCallItem callItem) {

    final List<Supplier<JSType>> argumentProviders = ContainerUtil.map(argumentTypes, argumentType -> () -> {
      JSType result = isContextualWithOverloads
                      ? TypeScriptSignatureChooser
                        .mapContextualTypeForOverload(argumentType, resolvedFunction, callItem)
                      : argumentType;
      // Types of the JSPsiBasedTypeOfType kind are fully substituted before matching.
      return result instanceof JSPsiBasedTypeOfType
             ? JSTypeWithIncompleteSubstitution.substituteCompletely(result)
             : result;
    });

    JSGenericMappings inferred =
      inferGenericArgumentsFromCall(parameterTypes, argumentProviders, callArgumentToSkip, resolvedFunction, acceptableGenericArguments);

    JSGenericMappings result = isContextualWithOverloads
                               ? inferred
                               : inferred.copyWithMapping(widenInferredTypes(
                                 inferred.getMapping(),
                                 parameterTypes.subList(0, Math.min(parameterTypes.size(), argumentTypes.size())),
                                 resolvedFunction,
                                 callItem));
    return result;
  }

  /**
   * Widens literal (and enum literal) types inferred for generic parameters that occur at the top level
   * of the actual parameters, are absent at the top level of the return type and whose constraint
   * doesn't contain literal, enum or primitive types.
   */
  @NotNull
  public static MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> widenInferredTypes(
    @NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> inferred,
    @NotNull List<? extends JSType> actualParameters,
    @Nullable PsiElement resolvedFunction,
    @Nullable JSCallItem callItem) {
    // The map passed in is changed in place and the same instance is returned. The return type is
    // read only from function items; otherwise no generic is treated as kept by the return type.
    JSType returnType = resolvedFunction instanceof JSFunctionItem ? ((JSFunctionItem)resolvedFunction).getReturnType() : null;
    Set<JSTypeSubstitutor.JSTypeGenericId> returnIds = ContainerUtil.map2Set(getTopLevelGenerics(returnType), id -> id.getGenericId());

    // Collects each top-level generic of a parameter that has candidates, does not appear at the
    // top level of the return type, and whose constraint has no literal, enum or primitive types.
    // For `f<T>(x: T): void` T qualifies, while for `f<T>(x: T): T` it does not.
    Set<JSTypeSubstitutor.JSTypeGenericId> toWiden = StreamEx
      .of(actualParameters)
      .map(type -> getTopLevelGenerics(type))
      .flatMap(Collection::stream)
      .map(generic -> {
        JSTypeSubstitutor.JSTypeGenericId id = generic.getGenericId();

        if (!returnIds.contains(id) && inferred.containsKey(id)) {
          JSType constraintType = generic.getConstraintType();
          if (!JSTypeUtils.containsLiteralOrEnumOrPrimitiveTypes(constraintType)) {
            return id;
          }
        }

        return null;
      })
      .nonNull()
      .toSet();

    if (toWiden.isEmpty()) {
      return inferred;
    }

    Set<JSTypeSubstitutor.JSTypeGenericId> excludedFromWideningByContextType = null;

    // The context exclusion set is computed at most once, and only when some candidate actually
    // changes on widening.
    for (JSTypeSubstitutor.JSTypeGenericId id : toWiden) {
      Collection<JSType> types = inferred.get(id);
      List<JSType> newTypes = new ArrayList<>(types.size());

      boolean hasWiden = false;
      for (JSType type : types) {
        JSType widen = JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(type));
        // A changed instance means widening applied; candidates that did not change are kept as
        // they are.
        if (type != widen) {
          if (excludedFromWideningByContextType == null) {
            excludedFromWideningByContextType = calcExcludedFromWideningByContextType(callItem, returnType);
          }
          if (!excludedFromWideningByContextType.contains(id)) {
            hasWiden = true;
            type = widen;
          }
        }
        newTypes.add(type);
      }

      // Ids whose candidates all stayed the same are not rewritten.
      if (!hasWiden) {
        continue;
      }

      inferred.put(id, newTypes);
    }

    return inferred;
  }

  /**
   * Collects the generic parameters used as arguments of the generic return type whose counterparts
   * in the expected type of the call contain literal, enum or primitive types; these are not widened.
   */
  @NotNull
  private static Set<JSTypeSubstitutor.JSTypeGenericId> calcExcludedFromWideningByContextType(@Nullable JSCallItem callItem, @Nullable JSType returnType) {
    // Generic arguments of the return type are paired with the expected type's arguments only when
    // both are generic types over equivalent base types. Array types are first turned into their
    // generic form, so `T[]` and `Array<T>` compare alike.
    if (returnType == null) {
      return Collections.emptySet();
    }
    final JSCallExpression callExpression = ObjectUtils.tryCast(callItem, JSCallExpression.class);
    if (callExpression == null) {
      return Collections.emptySet();
    }

    returnType = returnType instanceof JSArrayType ? ((JSArrayType)returnType).asGenericType() : returnType;
    if (!(returnType instanceof JSGenericTypeImpl)) {
      return Collections.emptySet();
    }

    JSGenericTypeImpl genericReturnType = (JSGenericTypeImpl)returnType;
    // The expected type is looked up with the WIDENING kind and only for call expressions. Any
    // other call item gives an empty set.
    JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(callExpression, JSExpectedTypeKind.WIDENING);
    expectedType = expectedType instanceof JSArrayType ? ((JSArrayType)expectedType).asGenericType() : expectedType;
    if (!(expectedType instanceof JSGenericTypeImpl)) {
      return Collections.emptySet();
    }

    //noinspection ConstantConditions
    if (!((JSGenericTypeImpl)expectedType).getType().isEquivalentTo(genericReturnType.getType(), null)) {
      return Collections.emptySet();
    }

    List<JSType> arguments = genericReturnType.getArguments();
    List<JSType> expectedArguments = ((JSGenericTypeImpl)expectedType).getArguments();
    HashSet<JSTypeSubstitutor.JSTypeGenericId> result = new HashSet<>();

    // Pairs the arguments by position up to the shorter list. With a return type of `Array<T>` and
    // an expected type of `Array<"a">`, T is excluded, so its literal candidate is not widened.
    for (int i = 0; i < Math.min(arguments.size(), expectedArguments.size()); i++) {
      JSType argument = arguments.get(i);
      JSType expectedArgument = expectedArguments.get(i);

      if (argument instanceof JSGenericParameterImpl && JSTypeUtils.containsLiteralOrEnumOrPrimitiveTypes(expectedArgument)) {
        result.add(((JSGenericParameterImpl)argument).getGenericId());
      }
    }

    return result;
  }

  /**
   * Core matching loop. Arguments are visited in the reordered sequence: the one at
   * callArgumentToSkip is passed over, and the loop ends at the first index in that sequence that
   * has no parameter. Parameters that mention no accepted generic are skipped without evaluating
   * their argument. A rest parameter absorbs every remaining argument, after which the loop stops.
   */
  @NotNull
  public final JSGenericMappings inferGenericArgumentsFromCall(@NotNull List<? extends JSType> parameterTypes,
                                                               @NotNull List<? extends Supplier<JSType>> arguments,
                                                               int callArgumentToSkip,
                                                               @Nullable PsiElement resolvedFunction,
                                                               @NotNull Condition<? super JSType> acceptableGenericArguments) {
    Set<JSTypeSubstitutor.JSTypeGenericId> generics = getGenericNames(resolvedFunction);
    Integer[] newIndices = reorderByDependencies(arguments.size(), parameterTypes, generics);
    final JSGenericMappings applyingContext = new JSGenericMappings();
    // One cached comparing context is shared by all matches made for this call.
    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(resolvedFunction);

    for (int i = 0; i < arguments.size(); i++) {
      int j = newIndices[i];
      if (j == callArgumentToSkip) continue;
      if (j >= parameterTypes.size()) {
        break;
      }

      JSType paramType = parameterTypes.get(j);
      // Code-based parameter types are substituted first, so matching sees their concrete
      // structure.
      if (paramType instanceof JSCodeBasedType) {
        paramType = paramType.substitute();
      }

      if (!JSTypeUtils.hasTypes(paramType, false, acceptableGenericArguments)) {
        continue;
      }

      JSType exprType = getArgType(arguments, j);
      boolean matchedTuples = false;
      // For `(...args: T)` with T constrained to an iterable collection, a call `f(1, "x")` packs
      // the remaining argument types, with their literals widened, into one tuple type and matches
      // it against T.
      if (paramType instanceof JSRestTypeImpl) {

        JSType tempType = ((JSRestTypeImpl)paramType).getIterableType();
        if (tempType instanceof JSGenericParameterImpl) {
          JSType constraintType = ((JSGenericParameterImpl)tempType).getConstraintType();
          if (constraintType != null && JSTypeUtils.isIterableCollectionType(constraintType)) {
            List<JSType> types = getArgTypesForRestTuple(arguments, newIndices, i);
            JSType tupleType = JSTupleTypeImpl.createTupleType(paramType.getSource(), types, true, -1, false);
            matchGenericTypes(applyingContext, processingContext, tupleType, tempType, acceptableGenericArguments);

            matchedTuples = true;
          }
        }
        else if (tempType instanceof JSTupleTypeImpl) {
          List<JSType> types = getArgTypesForRestTuple(arguments, newIndices, i);

          for (int k = 0; k < types.size(); k++) {
            JSType type = ((JSTupleTypeImpl)tempType).getTypeByIndex(k);
            if (type != null) {
              matchGenericTypes(applyingContext, processingContext, types.get(k), type, acceptableGenericArguments);
            }
          }

          matchedTuples = true;
        }
      }

      if (!matchedTuples) {
        matchGenericTypes(applyingContext, processingContext, exprType, paramType, acceptableGenericArguments);
      }

      if (matchedTuples) {
        break;
      }
    }
    return applyingContext;
  }

  /**
   * Takes the arguments from reordered position i to the end and widens their literal types. Each
   * argument's supplier is evaluated here.
   */
  @NotNull
  private static List<JSType> getArgTypesForRestTuple(@NotNull List<? extends Supplier<JSType>> arguments, @NotNull Integer[] newIndices, int i) {
    List<JSType> types = new ArrayList<>();

    for (int k = i; k < arguments.size(); k++) {
      types.add(JSTypeUtils.widenLiteralTypes(getArgType(arguments, newIndices[k])));
    }
    return types;
  }

  /**
   * Evaluates the supplier. For a TypeScript type with a source element, the type is replaced by
   * that element's explicit type, or by any, through TypeScriptGenericTypesEvaluator. May return
   * null.
   */
  @Nullable
  private static JSType getArgType(@NotNull List<? extends Supplier<JSType>> arguments, int index) {
    JSType exprType = arguments.get(index).get();
    if (exprType != null && exprType.isTypeScript()) {
      PsiElement sourceElement = exprType.getSource().getSourceElement();

      if (sourceElement != null) {
        exprType = TypeScriptGenericTypesEvaluator.getExplicitTypeOrAny(sourceElement, exprType);
      }
    }
    return exprType;
  }

  /**
   * Matches one actual type against one declared type, accepting every generic, and reduces the
   * candidates without a reporter. The result is empty when either type is null or nothing
   * matched.
   */
  @NotNull
  public static JSTypeSubstitutor findAndIntersectGenericsTypeValues(@Nullable JSType exprType,
                                                                     @Nullable JSType paramType,
                                                                     @Nullable PsiElement context) {
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> generics = findGenericsTypeValues(exprType, paramType, context);
    if (!generics.isEmpty()) {
      return intersectGenerics(generics, context, null);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Uses a fresh mapping container, so candidates from earlier calls never leak in.
   */
  protected static MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> findGenericsTypeValues(@Nullable JSType exprType,
                                                                                              @Nullable JSType paramType,
                                                                                              @Nullable PsiElement context) {
    if (exprType == null || paramType == null) {
      return MultiMap.empty();
    }

    JSGenericMappings applyingContext = new JSGenericMappings();
    matchGenericTypes(applyingContext, JSTypeComparingContextService.getProcessingContextWithCache(context), exprType, paramType);

    return applyingContext.getMapping();
  }

  /**
   * Matches with every generic accepted, then widens literal candidates in the map passed in,
   * using the parameter type as the only actual parameter. No function or call is given, so
   * neither the return type nor the context prevents widening.
   */
  @Deprecated
  public static void matchGenericTypes(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping,
                                       @NotNull ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType) {
    JSGenericMappings applyingContext = new JSGenericMappings(mapping);
    matchGenericTypes(applyingContext, processingContext, exprType, paramType, Conditions.alwaysTrue());

    widenInferredTypes(mapping, Collections.singletonList(paramType), null, null);
  }

  public static void matchGenericTypes(@NotNull JSGenericMappings applyingContext,
                                       @NotNull ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType) {
    matchGenericTypes(applyingContext, processingContext, exprType, paramType, Conditions.alwaysTrue());
  }

  /**
   * Replaces each accepted generic parameter in the parameter type by a copy marked for applying.
   * If the transform yields the same instance, no generic was replaced and there is nothing to
   * infer. Otherwise the mappings are stored under ourGenericArgumentsMapKey while the
   * assignability check runs. The check's boolean result is ignored; the mappings are what this
   * method yields.
   */
  public static void matchGenericTypes(@NotNull JSGenericMappings applyingContext,
                                       @NotNull ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType,
                                       @NotNull Condition<? super JSType> acceptableGenericArguments) {
    JSType toCheck = paramType.transformTypeHierarchy(type -> {
      if (!(type instanceof JSGenericParameterImpl)) return type;
      JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)type;
      if (!acceptableGenericArguments.value(genericParameter)) {
        return genericParameter;
      }
      return genericParameter.copyWithSourceAndApplying(genericParameter.getSource(), true);
    });

    if (paramType == toCheck) return;
    processingContext.put(ourGenericArgumentsMapKey, applyingContext);

    // A spread argument is matched through its component type, not through the spread wrapper.
    toCheck.isDirectlyAssignableType((exprType instanceof JSSpreadType) ? ((JSSpreadType)exprType).getComponentType() : exprType,
                                     processingContext);
    // The key is cleared because the context is cached and shared, so later assignability checks
    // through it would otherwise still write into these mappings.
    processingContext.put(ourGenericArgumentsMapKey, null);
  }

  /**
   * Gathers the generic parameters that JSTypeUtils.processExpandedType reaches in the type,
   * keeping duplicates and their order.
   */
  @NotNull
  private static List<JSGenericParameterImpl> getTopLevelGenerics(@Nullable JSType paramType) {
    final List<JSGenericParameterImpl> topLevelGenerics = new ArrayList<>();
    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSGenericParameterImpl) {
        topLevelGenerics.add(((JSGenericParameterImpl)t));
      }
      return true;
    }, paramType);
    return topLevelGenerics;
  }

  @NotNull
  private static JSType evaluateJSGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier) {
    // The qualifier's type is resolved only when the supplier is called, which happens only if a
    // foreign generic must be filled.
    return evaluateJSGenericsFromQualifier(type, () -> JSResolveUtil.getElementJSType(qualifier));
  }

  /**
   * TypeScript types are returned unchanged. For JavaScript types, the code finds the element
   * behind the type: the element a JSDoc comment belongs to, or the function declaring a
   * parameter. It then looks up generic names for that element's namespace or the nearest parent
   * that has any. Matching named types are turned into generic parameters, then filled from the
   * qualifier type's arguments along its class hierarchy.
   */
  @NotNull
  protected static JSType evaluateJSGenericsFromQualifier(@NotNull JSType type,
                                                          @NotNull Supplier<JSType> qualifierTypeSupplier) {
    if (type.getSource().isTypeScript()) return type;
    PsiElement sourceElement = type.getSource().getSourceElement();

    List<String> javaScriptGenericParameters = null;
    JSQualifiedName qualifiedName = null;
    PsiElement namespaceElement = sourceElement;

    if (namespaceElement instanceof JSDocComment) {
      namespaceElement = JSStubBasedPsiTreeUtil.findAssociatedElement(((JSDocComment)namespaceElement));
    }

    if (namespaceElement instanceof JSParameter) {
      namespaceElement = ((JSParameter)namespaceElement).getDeclaringFunction();
    }

    if (namespaceElement instanceof JSPsiElementBase && namespaceElement.isValid()) {
      qualifiedName = ((JSPsiElementBase)namespaceElement).getNamespace();
      final PsiFile file = namespaceElement.getContainingFile();

      while (qualifiedName != null &&
             (javaScriptGenericParameters = JSGenericsIndex.findGenericParameters(qualifiedName.getQualifiedName(), file)) == null) {
        qualifiedName = qualifiedName.getParent();
      }

      if (javaScriptGenericParameters != null) {
        type = convertNamedTypesToGenericParameters(type, javaScriptGenericParameters);
      }
    }

    // Substitution needs both a generic parameter from outside the type and known generic names.
    // With no qualifier type, the converted type is returned as is.
    if (JSTypeUtils.hasForeignGenericParameter(type) && javaScriptGenericParameters != null) {
      JSType qualifierType = qualifierTypeSupplier.get();

      if (qualifierType != null) {
        qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
        JSTypeSubstitutor typeArguments = findTypeArgumentsForClassInHierarchy(qualifierType, qualifiedName, sourceElement);
        return JSTypeUtils.applyGenericArguments(type, typeArguments);
      }
    }

    return type;
  }

  /**
   * Replaces a plain JSTypeImpl whose text exactly equals one of the names with a generic
   * parameter that keeps the old source. With names [T, U], `T` is converted and `Tx` is left
   * alone. The local variable is only an alias of the parameter.
   */
  @NotNull
  private static JSType convertNamedTypesToGenericParameters(@NotNull JSType type, @NotNull List<String> javaScriptGenericParameters) {
    final List<String> genericParameters = javaScriptGenericParameters;

    return JSTypeUtils.applyCompositeMapping(type, old -> {
      if (!(old instanceof JSTypeImpl)) return old;

      final String text = old.getTypeText();
      if (genericParameters.contains(text)) {
        return new JSGenericParameterImpl(text, old.getSource());
      }
      return old;
    });
  }

  /**
   * If the type is the namespace's own class, its type arguments are paired by position with the
   * indexed generic names. With names [K, V] and arguments [string], only K is set. For any other
   * class, the arguments are carried up the superclass chain until they reach the parent class.
   */
  @NotNull
  public static JSTypeSubstitutor findTypeArgumentsForClassInHierarchy(@NotNull JSType genericType,
                                                                       @NotNull JSQualifiedName parentClassNamespace,
                                                                       @NotNull PsiElement scopeElement) {
    final String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    if (qName == null) return JSTypeSubstitutor.EMPTY;
    final String parentClassName = parentClassNamespace.getQualifiedName();

    if (parentClassName.equals(qName)) {
      List<String> genericParameters = JSGenericsIndex.findGenericParameters(parentClassName, scopeElement.getContainingFile());
      if (genericParameters == null) return JSTypeSubstitutor.EMPTY;
      List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
      if (arguments == null) return JSTypeSubstitutor.EMPTY;
      JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();

      for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
        typeArguments.putForJSGenerics(genericParameters.get(i), arguments.get(i));
      }
      return typeArguments;
    }
    else {
      GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
      JSTypeSubstitutor typeArguments = getTypeArgumentsMap(genericType, scope);
      return applyTypeSubstitutorUpToParentClass(qName, parentClassName, scopeElement, typeArguments);
    }
  }

  /**
   * Builds the superclass tree of qName and records the path to the parent class top-down, leaving
   * out the root and keeping the parent. Each class on the path is created as a type, given the
   * current arguments, and its own arguments become the next map. If the parent is not found, the
   * path is empty and the incoming arguments are returned. A name that cannot be made into a type
   * gives an empty substitutor.
   */
  @NotNull
  public static JSTypeSubstitutor applyTypeSubstitutorUpToParentClass(@NotNull String qName,
                                                                      @NotNull String parentClassName,
                                                                      @NotNull PsiElement scopeElement,
                                                                      @NotNull JSTypeSubstitutor typeArguments) {
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);

    final TreeItem<String> root = JSTypeEvaluateManager.buildSuperClassesHierarchy(qName, scope);
    TreeItem<String> parentClass = JSTypeEvaluateManager.findSuperClass(root, parentClassName);
    List<String> pathToSuperClass = new ArrayList<>();

    // Inserting at index 0 while climbing from the parent reverses the order, so the list runs
    // from the class just below the root down to the parent.
    for (; parentClass != null && parentClass != root; parentClass = parentClass.getParent()) {
      pathToSuperClass.add(0, parentClass.getData());
    }

    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scopeElement, true);

    for (String superClass : pathToSuperClass) {
      JSType type = JSTypeUtils.createType(superClass, typeSource);
      if (type == null) return JSTypeSubstitutor.EMPTY;
      type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      typeArguments = getTypeArgumentsMap(type, scope);
    }
    return typeArguments;
  }

  /**
   * Pairs the type's arguments with the generic names indexed for its qualified name, up to the
   * shorter list. A missing name or missing arguments give EMPTY, while a missing index entry
   * gives a new, empty substitutor.
   */
  @NotNull
  private static JSTypeSubstitutor getTypeArgumentsMap(@NotNull JSType genericType, @NotNull GlobalSearchScope scope) {
    final String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    final List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    if (qName == null || arguments == null) return JSTypeSubstitutor.EMPTY;
    JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
    List<String> genericParameters = JSGenericsIndex.findGenericParameters(qName, scope);
    if (genericParameters != null) {
      for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
        typeArguments.putForJSGenerics(genericParameters.get(i), arguments.get(i));
      }
    }
    return typeArguments;
  }

}
