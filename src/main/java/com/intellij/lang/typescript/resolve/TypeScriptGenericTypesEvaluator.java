/*
 * Works out which concrete types replace TypeScript generic parameters in a type used at a call, a
 * `new` expression or a qualified member access. The entry points (`evaluateGenerics`,
 * `getEvaluationFunction`, `evaluateGenericsFromQualifier`) first remap the type by the generics
 * of the qualifier. They then build one substitutor from several sources: the qualifier's type,
 * explicit type arguments on the call, a `super(...)` constructor call and, when enabled, types
 * inferred from the call arguments. That substitutor is applied to the type.
 * `processClassWithGenericArguments` walks a class hierarchy to turn the type arguments given for
 * one class into a mapping for the ancestor that declares the member. Static helpers map type
 * parameter lists to arguments, fill missing ones with defaults, resolve qualifier classes and
 * build generic parameter declarations.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.ES6QualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeSubstitutorType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeWithOuterGenerics;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless evaluator shared through `getInstance`. Generic inference, intersection, default-type
 * lookup and the evaluation-context fields it uses (`inferCallGenerics`, `reporter`,
 * `paramToSkip`, `DEFAULT_CONTEXT`) come from the base class.
 */
public final class TypeScriptGenericTypesEvaluator extends JSGenericTypesEvaluatorBase {
  /**
   * The only instance; the private constructor below prevents callers from creating more.
   */
  private static final TypeScriptGenericTypesEvaluator INSTANCE = new TypeScriptGenericTypesEvaluator();

  private TypeScriptGenericTypesEvaluator() {
  }

  public static TypeScriptGenericTypesEvaluator getInstance() {
    return INSTANCE;
  }

  /**
   * Entry point given the callee expression. A null expression leaves the type untouched.
   * Otherwise the work goes to `doEvaluateGenerics`, together with the call-like expression around
   * the callee (used as the call item) and a lazy supplier of the qualifier's type.
   */
  @Override
  public final JSType evaluateGenerics(@Nullable JSType type,
                                       @Nullable JSExpression methodExpression,
                                       @Nullable PsiElement resolvedFunction,
                                       @NotNull GenericEvaluationContext context) {
    if (methodExpression == null) return type;
    // Stays null for unqualified references and for callees that are not references, so
    // `doEvaluateGenerics` then skips qualifier remapping entirely.
    Supplier<@Nullable JSType> jsQualifierTypeSupplier = null;
    if (methodExpression instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if (qualifier != null) {
        // Deferred in a supplier so the qualifier's type is only resolved after
        // `doEvaluateGenerics` has confirmed the type can hold generic parameters at all.
        jsQualifierTypeSupplier = () -> JSResolveUtil.getElementJSType(qualifier);
      }
    }
    JSCallLikeExpression callLikeExpression = TypeScriptSignatureChooser.getCallLikeExpression(methodExpression);
    return doEvaluateGenerics(type, methodExpression, callLikeExpression, jsQualifierTypeSupplier, resolvedFunction, context);
  }

  /**
   * Entry point given a call item rather than a callee expression. The method expression exists
   * only when the item is a real call-like PSI node; otherwise it is null. In that case
   * `getAllGenericTypeSubstitutor` takes the qualifier from the item's own qualifier type.
   */
  @Override
  public JSType evaluateGenerics(@Nullable JSType type,
                                 @NotNull JSCallItem callItem,
                                 @Nullable PsiElement resolvedFunction,
                                 @NotNull GenericEvaluationContext context) {
    JSExpression methodExpression = callItem instanceof JSCallLikeExpression
                                    ? ((JSCallLikeExpression)callItem).getMethodExpression() : null;
    return doEvaluateGenerics(type, methodExpression, callItem, callItem::getQualifierType, resolvedFunction, context);
  }

  /**
   * Shared pipeline for both `evaluateGenerics` overloads. It exits early if the type cannot carry
   * generics, and picks the element that supplies the type parameters. It remaps by qualifier
   * generics, then exits again if nothing generic is left to replace. Only then does it build the
   * full substitutor, which may involve call inference. The final boolean passed to
   * `applyGenericArguments` is true only when there is a call item.
   */
  private JSType doEvaluateGenerics(@Nullable JSType type, @Nullable JSExpression place, @Nullable JSCallItem callItem,
                                    @Nullable Supplier<@Nullable JSType> jsQualifierTypeSupplier, @Nullable PsiElement resolvedFunction, 
                                    @NotNull GenericEvaluationContext context) {
    if (!canHaveGenericParameters(type)) return type;
    // Without a resolved function, the element is taken from where the type came from, so type
    // parameters declared by that source can still be matched.
    resolvedFunction = getAssociatedElement(type, resolvedFunction);
    if (jsQualifierTypeSupplier != null) {
      type = evaluateJSGenericsFromQualifier(type, jsQualifierTypeSupplier);
    }

    // Checked again after remapping, because qualifier remapping can already replace every generic
    // parameter, making the costly substitutor below unnecessary.
    if (!checkNeedGenericsApplying(type)) {

      return type;
    }
    // The same element is passed both as the function or field and as the resolve context used for
    // source lookup in the qualifier substitutor.
    JSTypeSubstitutor substitutor = getAllGenericTypeSubstitutor(place, resolvedFunction, resolvedFunction, callItem, context);
    return JSTypeUtils.applyGenericArguments(type, substitutor, callItem != null, context.reporter);
  }

  /**
   * Returns `resolvedFunction` unchanged when one is given. Otherwise it uses the type's source
   * element, except that a JSDoc comment is replaced by the element it documents, so generics
   * declared in JSDoc are looked up on the documented function. If no documented element is found,
   * the comment itself is returned.
   */
  private static PsiElement getAssociatedElement(@NotNull JSType type, @Nullable PsiElement resolvedFunction) {
    if (resolvedFunction == null) {
      resolvedFunction = type.getSourceElement();
      if (resolvedFunction instanceof JSDocComment) {
        PsiElement element = JSStubBasedPsiTreeUtil.findAssociatedElement((JSDocComment)resolvedFunction);
        if (element != null) return element;
      }
    }
    return resolvedFunction;
  }

  /**
   * Builds a reusable function that applies the same call's generics to any number of types, for
   * example a function's return type and its parameter types. With no method expression the
   * identity function `SELF` is returned.
   */
  @Override
  public final @NotNull JSGenericTypeEvaluationFunction getEvaluationFunction(final @NotNull JSCallLikeExpression callLikeExpression,
                                                                              final @NotNull PsiElement resolvedFunctionOrField,
                                                                              final @NotNull GenericEvaluationContext context) {
    final JSExpression methodExpression = callLikeExpression.getMethodExpression();
    if (methodExpression == null) return JSGenericTypeEvaluationFunction.SELF;

    // defer computing qualifier genericizing function and call type substitutor because we may not need to do it at all
    NotNullLazyValue<Function.Mono<JSType>> qualifierGenericTypeEvaluator =
      NotNullLazyValue.createValue(() -> getJSQualifierGenericsRemapper(methodExpression));
    // Like the remapper above, built lazily at most once per returned function and then shared by
    // every type passed to it. Types rejected by the early checks therefore never trigger call
    // inference.
    NotNullLazyValue<JSTypeSubstitutor> substitutor =
      NotNullLazyValue.createValue(() -> getAllGenericTypeSubstitutor(methodExpression, resolvedFunctionOrField, resolvedFunctionOrField, callLikeExpression, context));

    // Mirrors `doEvaluateGenerics`, but the call flag for `applyGenericArguments` is always true
    // because a call-like expression is known to exist here.
    JSGenericTypeEvaluationFunction function = type -> {
      if (!canHaveGenericParameters(type)) {
        return type;
      }

      type = qualifierGenericTypeEvaluator.getValue().fun(type);
      if (!checkNeedGenericsApplying(type)) {
        return type;
      }

      return JSTypeUtils.applyGenericArguments(type, substitutor.getValue(), true, context.reporter);
    };
    return function;
  }

  /**
   * Collects the mapping from generic ids to types in a fixed order. First come qualifier-derived
   * entries, then explicit `<...>` arguments of the call, then entries from a `super(...)`
   * constructor call. Inferred call entries are added last, and only if inference produced any.
   * `resolvedFunction` is first narrowed to a concrete function item for the place, so overloads
   * and fields holding functions are handled.
   */
  private @NotNull JSTypeSubstitutor getAllGenericTypeSubstitutor(@Nullable final JSExpression place,
                                                                  @Nullable final PsiElement resolvedFunctionOrField,
                                                                  @Nullable final PsiElement resolvedContext,
                                                                  @Nullable final JSCallItem callItem,
                                                                  @NotNull final GenericEvaluationContext context) {
    JSTypeSubstitutor explicit = JSTypeSubstitutor.EMPTY;

    PsiElement resolvedFunction = getResolvedFunction(place, resolvedFunctionOrField);
    if (place instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)place).getQualifier();
      if (qualifier != null) {
        explicit = getQualifierTypeSubstitutor(qualifier, place, resolvedContext, resolvedFunction);
      }
    }
    else if (place == null && callItem != null) {
      explicit = getQualifierTypeSubstitutor(callItem.getQualifierType(), null, resolvedFunction, resolvedContext);
    }
    // Explicit call type arguments are added for every path, including calls with no qualifier.
    explicit = explicit.combine(getCallExplicitTypeSubstitutor(resolvedFunction, callItem, JSTypeSubstitutor.EMPTY));

    if (place != null) {
      explicit = explicit.combine(getSuperExpressionTypeSubstitutor(resolvedFunction, place));
    }

    // Inference needs both a target function and a call. The explicit mapping is passed in so
    // inference knows which generic ids are already bound.
    if (resolvedFunction != null && callItem != null) {
      JSTypeSubstitutor callSubstitutor = getInferredCallLikeTypeSubstitutor(resolvedFunction, callItem, context, explicit);
      if (!callSubstitutor.isEmpty()) {
        // The inferred entries are merged with the explicit ones using `applyGenericArguments`, so
        // types that mention other generics can be resolved through the combined mapping. The
        // explicit mapping is then combined in again on top of the result.
        JSTypeSubstitutor callWithApplied = JSTypeSubstitutor.combineWithApplying(explicit, callSubstitutor, JSTypeUtils::applyGenericArguments);
        return callWithApplied.combine(explicit);
      }
    }

    return explicit;
  }

  /**
   * Applies only qualifier-derived generics to a type. The type is first run through the qualifier
   * remapper for the method expression, then through a substitutor built from the qualifier's
   * type, with the type's own source element used as the lookup context.
   */
  @Override
  public @NotNull JSType evaluateGenericsFromQualifier(@NotNull final JSType type,
                                                       @NotNull final JSExpression qualifier,
                                                       @NotNull final JSExpression methodExpression) {
    Function.Mono<JSType> mapper = getJSQualifierGenericsRemapper(methodExpression);

    final JSTypeSubstitutor substitutor = getQualifierTypeSubstitutor(qualifier, methodExpression, type.getSourceElement(), null);

    return JSTypeUtils.applyGenericArguments(mapper.fun(type), substitutor);
  }

  /**
   * Decides whether substitution can change the type. The answer is true when the type contains a
   * generic parameter or a polymorphic `this` type. Without either, a non-resolvable type still
   * returns true, while a resolvable type returns true only if it resolves locally. For example, a
   * named type with no generic parts that resolves to a non-local declaration gives false, and
   * substitution is skipped.
   */
  private static boolean checkNeedGenericsApplying(@Nullable JSType startType) {
    if (!canHaveGenericParameters(startType)) return false;
    boolean hasThisOrGenericType = JSTypeUtils.hasTypes(startType, new Class[]{JSGenericParameterImpl.class, TypeScriptGenericThisTypeImpl.class});
    if (!hasThisOrGenericType) {
      if (!(startType instanceof JSResolvableType)) return true;
      JSResolvableType jsType = (JSResolvableType)startType;
      JSResolvedTypeInfo resolvedType = jsType.resolveType();
      if (!resolvedType.isLocal()) return false;
    }
    return true;
  }

  /**
   * Resolves the qualifier expression's type; an unresolvable qualifier yields an empty
   * substitutor rather than null.
   */
  private @NotNull JSTypeSubstitutor getQualifierTypeSubstitutor(@NotNull final JSExpression qualifier,
                                                                 @NotNull final JSExpression methodExpression,
                                                                 @Nullable PsiElement sourceElement,
                                                                 @Nullable PsiElement resolvedFunction) {
    final JSType qualifierType = JSResolveUtil.getElementJSType(qualifier);
    if (qualifierType == null) return JSTypeSubstitutor.EMPTY;

    return getQualifierTypeSubstitutor(qualifierType, methodExpression, resolvedFunction, sourceElement);
  }

  /**
   * Builds the substitutor implied by the qualifier's type. It combines the qualifier type's own
   * generic arguments, the function's explicit `this` parameter type and, where allowed, a binding
   * of polymorphic `this` to the qualifier type.
   */
  public @NotNull JSTypeSubstitutor getQualifierTypeSubstitutor(@Nullable JSType qualifierType,
                                                                @Nullable PsiElement methodExpression,
                                                                @Nullable PsiElement resolvedFunction,
                                                                @Nullable PsiElement sourceElement) {

    if (qualifierType == null) return JSTypeSubstitutor.EMPTY;

    // A missing or invalidated source element falls back to the resolved function, then to the
    // method expression, so class-based lookups still have a PSI anchor.
    sourceElement = sourceElement != null && sourceElement.isValid() ? sourceElement : ObjectUtils.coalesce(resolvedFunction, methodExpression);
    // Substituted once and reused by all three lookups below, so they all see the same expanded
    // type.
    JSType expanded = qualifierType.substitute();

    JSTypeSubstitutor result = new JSTypeSubstitutor();
    result.putAll(getTypeSubstitutorForQualifierType(expanded, sourceElement, methodExpression));
    result.putAll(getTypeSubstitutorForExplicitThisParameterType(() -> expanded, resolvedFunction));

    // Polymorphic `this` is bound only for TypeScript types. Record types qualify only when they
    // are simple record types whose source is a class expression, as checked by
    // `isApplicableRecordTypeForThis`.
    if (expanded.isTypeScript() && 
        (!(expanded instanceof JSRecordType) || isApplicableRecordTypeForThis((JSRecordType)expanded))) {
      result.put(TypeScriptGenericThisTypeImpl.createThisTypeGenericId(expanded), expanded);
    }

    return result;
  }

  /**
   * True only for a `JSSimpleRecordTypeImpl` built from a class expression, such as the instance
   * type of `const C = class { ... }`.
   */
  private static boolean isApplicableRecordTypeForThis(@NotNull JSRecordType recordType) {
    if (!(recordType instanceof JSSimpleRecordTypeImpl)) return false;
    PsiElement sourceElement = recordType.getSource().getSourceElement();
    return sourceElement instanceof JSClassExpression;
  }

  /**
   * Tests whether inferring the function's own type parameters from the given parameter and
   * argument type lists leads to a conflict or a constraint violation. The answer is false when
   * the function has no type parameters, when nothing is inferred, or when no type parameter has a
   * constraint. The answer is true as soon as the error reporter fires.
   */
  public boolean hasGenericsCompatibilityErrors(@NotNull List<? extends JSType> parameterTypes,
                                                @NotNull List<? extends JSType> arguments,
                                                @NotNull TypeScriptFunction context) {
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(context);
    if (parameters.length == 0) return false;
    Set<JSTypeSubstitutor.JSTypeGenericId> ids = StreamEx.of(parameters).map(el -> el.getGenericId()).toSet();

    // Inference expects lazy argument providers, so each already known argument type is wrapped in
    // a supplier returning it.
    List<Supplier<JSType>> argumentProviders = ContainerUtil.map(arguments, argument -> () -> argument);

    // Restricts inference to generic parameters whose id belongs to this function's own type
    // parameters; generics from enclosing scopes are ignored.
    Condition<JSType> condition = type -> type instanceof JSGenericParameterImpl && ids.contains(((JSGenericParameterImpl)type).getGenericId());
    JSGenericMappings genericArguments = inferGenericArgumentsFromCall(parameterTypes, argumentProviders, -1, context, condition);

    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping = genericArguments.getMapping();
    if (mapping.isEmpty()) return false;

    // A `Ref` holds the flag because the anonymous reporter cannot assign a local variable; which
    // parameter failed is not kept.
    Ref<Boolean> hasErrors = Ref.create(false);
    final GenericErrorReporter reporter = new GenericErrorReporter() {
      @Override
      public void error(@NotNull String parameter) {
        hasErrors.set(true);
      }
    };
    // Intersecting the candidate types collected for each generic id is the first point where a
    // conflict can be reported.
    JSTypeSubstitutor substitutor = intersectGenerics(mapping, context, reporter);
    if (hasErrors.get()) return true;

    List<JSType> functionGenerics = buildGenericParameters(parameters);
    // Only type parameters with a constraint are checked beyond this point; if none has one, the
    // answer is false without applying anything.
    if (functionGenerics.isEmpty() || functionGenerics.stream().noneMatch(el -> el instanceof JSGenericParameterType && ((JSGenericParameterType)el).getConstraintType() != null)) {
      return false;
    }
    // Applying the inferred substitutor to each generic parameter checks its constraint through
    // the same reporter. The loop stops at the first parameter that reports.
    for (JSType generic : functionGenerics) {
      JSTypeUtils.applyGenericArguments(generic, substitutor, true, reporter);
      if (hasErrors.get()) return true;
    }
    return false;
  }

  /**
   * Derives generic bindings from the qualifier's type and calls itself for each member of an
   * intersection type, so `A<string> & B<number>` contributes entries from both. It unwraps
   * outer-generics wrappers, polymorphic `this` and bare generic parameters (falling back to their
   * constraint). It matches record types against their declared shape. When the source element
   * sits inside a class, it maps the qualifier's type arguments onto that class through the
   * hierarchy.
   */
  private static @NotNull JSTypeSubstitutor getTypeSubstitutorForQualifierType(@NotNull JSType qualifierType,
                                                                               @Nullable PsiElement sourceElement,
                                                                               @Nullable PsiElement place) {
    // Used only as the context for matching a record type against its declared shape; class
    // hierarchy mapping uses `sourceElement` alone.
    PsiElement context = ObjectUtils.coalesce(sourceElement, place);
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();

    qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
    if (qualifierType instanceof JSIntersectionType) {
      for (JSType typeToProcess : ((JSIntersectionType)qualifierType).getTypes()) {
        JSTypeSubstitutor candidate = getTypeSubstitutorForQualifierType(typeToProcess, sourceElement, place);
        substitutor.putAll(candidate);
      }
      return substitutor;
    }

    // Outer arguments, for example of an enclosing generic declaration, are copied first, and the
    // wrapped type is then processed as the qualifier.
    if (qualifierType instanceof JSTypeWithOuterGenerics) {
      JSTypeSubstitutor outerArguments = ((JSTypeWithOuterGenerics)qualifierType).getOuterArguments();
      if (!outerArguments.isEmpty()) {
        substitutor.putAll(outerArguments);
      }
      qualifierType = ((JSTypeWithOuterGenerics)qualifierType).getType();
    }
    if (qualifierType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)qualifierType;
      // A generic type built on polymorphic `this` is rebuilt on the fully substituted `this` type
      // with the same arguments, so its arguments can be matched against a concrete class.
      if (genericType.getType() instanceof TypeScriptGenericThisTypeImpl) {
        qualifierType = new JSGenericTypeImpl(genericType.getSource(),
                                              ((TypeScriptGenericThisTypeImpl)genericType.getType()).substituteCompletely(),
                                              genericType.getArguments());
      }
    }
    else if (qualifierType instanceof JSRecordType) {
      // For a record type the declared type is rebuilt from its source: an object type literal, a
      // class, or a TypeScript object literal expression. The record's member types are then
      // matched against that declaration to recover the generic values.
      PsiElement qualifierSource = qualifierType.getSource().getSourceElement();

      JSType objectType = null;
      if (qualifierSource instanceof TypeScriptObjectType) objectType = ((TypeScriptObjectType)qualifierSource).getJSType();
      else if (qualifierSource instanceof JSClass) 
        objectType = TypeScriptTypeParser.buildTypeFromClass((JSClass)qualifierSource, false);
      else if (qualifierSource instanceof JSObjectLiteralExpression && DialectDetector.isTypeScript(qualifierSource)) 
        objectType = JSResolveUtil.getExpressionJSType((JSExpression)qualifierSource);

      if (objectType != null) {
        // type(declaration/expression) is recursive
        if (objectType.isEquivalentTo(qualifierType, null, false)) {
          return substitutor;
        }

        substitutor.putAll(findAndIntersectGenericsTypeValues(qualifierType, objectType, context));
      }
    }
    else if (qualifierType instanceof TypeScriptGenericThisTypeImpl) {
      // A bare polymorphic `this` is treated as its owner type for the argument lookup below.
      qualifierType = ((TypeScriptGenericThisTypeImpl)qualifierType).getOwnerType();
    }

    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
    // A generic parameter with no arguments of its own is replaced by its constraint. For example,
    // a qualifier of type `T extends List<string>` is handled as `List<string>`.
    if (arguments == null && qualifierType instanceof TypeScriptGenericParameterImpl) {
      JSType constraintType = ((TypeScriptGenericParameterImpl)qualifierType).getConstraintType();
      if (constraintType != null) {
        qualifierType = constraintType;
        arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
      }
    }

    // Binding arguments to class type parameters needs an enclosing class of the source element;
    // without one, only the entries gathered so far are returned.
    if (sourceElement == null) {
      return substitutor;
    }
    JSClass parentClass = PsiTreeUtil.getContextOfType(sourceElement, JSClass.class);
    if (parentClass == null) {
      return substitutor;
    }
    // `&&` binds tighter than `||`: the class path is taken for a type with both arguments and a
    // qualified name, or for any named type.
    if (arguments != null && JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false) != null || qualifierType instanceof JSNamedType) {
      final Collection<JSClass> qualifierClasses = getQualifierClasses(qualifierType, place);
      for (JSClass qualifierClass : qualifierClasses) {
        // A qualifier with no explicit arguments, such as a bare instance type `Foo` of generic
        // class `Foo<T>`, uses each class's defaults (or `any`) via
        // `getArgumentsListForTypeWithOwner`.
        final List<JSType> argumentsList = arguments != null && !arguments.isEmpty() ? arguments 
                                                                                     : getArgumentsListForTypeWithOwner(qualifierType, qualifierClass);
        // The substitutor is threaded through each candidate class. Each call adds the incoming
        // entries on top of what the hierarchy walk finds for `parentClass`.
        substitutor = processClassWithGenericArguments(qualifierClass, argumentsList, parentClass, substitutor);
      }
    }
    // qualifier with non-generic type try to fill generic arguments with default or any
    else if (qualifierType instanceof JSAnyType && parentClass instanceof TypeScriptTypeParameterListOwner &&
             (sourceElement instanceof TypeScriptFunction || sourceElement instanceof TypeScriptField)) {
      // Defaults (or `any`) of the enclosing class's own type parameters stand in for the
      // arguments an `any` qualifier cannot supply.
      List<JSType> defaults = getDefaultOrAnyTypes(parentClass);
      if (defaults != null && !defaults.isEmpty()) {
        substitutor = substitutor.combine(getSubstitutorForTypeArguments(((TypeScriptTypeParameterListOwner)parentClass), defaults));
      }
      // Every value is normalized: `never` becomes `any`, `any` is kept, and any other type is
      // copied through `copyWithStrictRecursive` with `false`.
      return substitutor.transformValues(el -> {
        if (el instanceof TypeScriptNeverJSTypeImpl) return JSAnyType.get(el.getSource());
        if (el instanceof JSAnyType) return el;
        return JSTypeUtils.copyWithStrictRecursive(el, false); 
      });
    }

    return substitutor;
  }

  /**
   * Only an instance-context `JSTypeImpl` gets arguments, namely the owner's defaults or `any`.
   * Every other type, or an owner without type parameters, yields an empty list.
   */
  public static @NotNull List<JSType> getArgumentsListForTypeWithOwner(@NotNull JSType ownType,
                                                                       @NotNull PsiElement genericOwner) {
    if (isInstanceJSTypeImpl(ownType)) {
      List<JSType> parameters = getDefaultOrAnyTypes(genericOwner);
      if (parameters != null) return parameters;
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Returns null, not an empty list, when the owner declares no type parameters. Otherwise the
   * list has one entry per parameter, in declaration order.
   */
  public static @Nullable List<JSType> getDefaultOrAnyTypes(@NotNull PsiElement genericOwner) {
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(genericOwner);
    if (parameters.length > 0) {
      return ContainerUtil.map(parameters, JSGenericTypesEvaluatorBase::getTypeParameterDefaultType);
    }
    return null;
  }

  /**
   * True only for a plain `JSTypeImpl` whose type context maps to the instance context, meaning
   * the type denotes instances of a class rather than the class itself.
   */
  public static boolean isInstanceJSTypeImpl(@NotNull final JSType qualifierType) {
    return qualifierType instanceof JSTypeImpl && ((JSTypeImpl)qualifierType).getTypeContext().toJSContext() == JSContext.INSTANCE;
  }

  /**
   * Convenience overload that builds the hierarchy substitutor from an empty start and applies it
   * directly to `appliedGenerics`.
   */
  public static @NotNull JSType processClassWithGenericArguments(final @Nullable JSClass aClass,
                                                                 @NotNull final List<? extends JSType> typeArgumentsList,
                                                                 @Nullable final JSClass requiredParentClass,
                                                                 final @NotNull JSType appliedGenerics) {
    JSTypeSubstitutor substitutor = processClassWithGenericArguments(aClass, typeArgumentsList, requiredParentClass, JSTypeSubstitutor.EMPTY);
    return JSTypeUtils.applyGenericArguments(appliedGenerics, substitutor);
  }
  
  /**
   * Translates `typeArgumentsList`, given for `startClass`, into the mapping visible in
   * `expectedGenericOwnerClass`. The walk starts with `startClass`'s own parameters bound
   * positionally, for example `C<U>` with `[number]` gives `U ↦ number`. It descends only into
   * supertypes that are the expected owner or derive from it. If the owner is never reached, or
   * either class precondition fails, the incoming substitutor is returned unchanged.
   */
  public static @NotNull JSTypeSubstitutor processClassWithGenericArguments(@Nullable final JSClass startClass,
                                                                            @NotNull final List<? extends JSType> typeArgumentsList,
                                                                            @Nullable final JSClass expectedGenericOwnerClass,
                                                                            @NotNull final JSTypeSubstitutor substitutor) {
    if (expectedGenericOwnerClass instanceof TypeScriptTypeParameterListOwner && startClass != null) {
      final JSTypeSubstitutor typeArguments = startClass instanceof TypeScriptTypeParameterListOwner
                                              ? getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)startClass, typeArgumentsList)
                                              : JSTypeSubstitutor.EMPTY;
      Ref<JSTypeSubstitutor> ref = Ref.create(substitutor);
      JSClassUtils.processClassesInHierarchy(startClass,
                                             true,
                                             (TypeScriptUtil.JSClassHierarchyProcessor)(contextClass, typeSubstitutor, fromImplements) -> {
                                               if (contextClass.isEquivalentTo(expectedGenericOwnerClass)) {
                                                 // The walker's substitutor is copied before the
                                                 // incoming entries are added, so the hierarchy's own
                                                 // object is never mutated. No copy is made when
                                                 // there is nothing to add.
                                                 if (!substitutor.isEmpty()) {
                                                   typeSubstitutor = new JSTypeSubstitutor(typeSubstitutor);
                                                   typeSubstitutor.putAll(substitutor);
                                                 }
                                                 ref.set(typeSubstitutor);
                                                 // Returning false ends the walk at the first class
                                                 // equivalent to the expected owner.
                                                 return false;
                                               }
                                               return true;
                                             },
                                             superCandidate -> JSInheritanceUtil.isParentClass(superCandidate, expectedGenericOwnerClass, false),
                                             typeArguments
      );

      return ref.get();
    }
    return substitutor;
  }

  /**
   * Turns each declared type argument into its type, in order, and optionally substitutes it
   * through `typeArguments` first. The result has exactly one entry per declaration.
   */
  public static @NotNull List<JSType> getTypeArgumentsForDeclarations(final JSTypeDeclaration @NotNull [] declarations,
                                                                      @Nullable JSTypeSubstitutor typeArguments) {
    final List<JSType> mappedArguments = ContainerUtil.newSmartList();
    for (JSTypeDeclaration typeArgument : declarations) {
      JSType expandedType = typeArgument.getJSType();
      if (typeArguments != null) {
        expandedType = JSTypeUtils.applyGenericArguments(expandedType, typeArguments);
      }
      mappedArguments.add(expandedType);
    }
    return mappedArguments;
  }

  /**
   * Returns null, not an empty substitutor, when `genericType` carries no generic arguments, so
   * callers can tell "no arguments" from "arguments that bind nothing".
   */
  public static @Nullable JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterListOwner typeParameterListOwner,
                                                                           @Nullable JSType genericType) {
    final List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    return arguments == null ? null : getSubstitutorForTypeArguments(typeParameterListOwner, arguments);
  }

  public static @NotNull JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterListOwner typeParameterListOwner,
                                                                          @NotNull List<? extends JSType> typeArgumentsList) {
    if (typeParameterListOwner == null) return JSTypeSubstitutor.EMPTY;
    final JSTypeSubstitutor substitutorForTypeArguments = getSubstitutorForTypeArguments(typeParameterListOwner.getTypeParameterList(), typeArgumentsList);

    return substitutorForTypeArguments;
  }

  /**
   * Empty when no arguments are given or when the owner has no type parameter list, so defaults
   * are not filled in that case.
   */
  public static @NotNull JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterList typeParameterList,
                                                                          final @NotNull List<? extends JSType> typeArgumentsList) {
    if (!typeArgumentsList.isEmpty() && typeParameterList != null) {
      final TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
      return getSubstitutorForTypeArguments(parameters, typeArgumentsList);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Binds parameters to arguments by position. A missing trailing argument takes the parameter's
   * default with earlier bindings applied. For example, `<A, B = A[]>` with `[string]` gives `A ↦
   * string`, then `B`'s default `A[]` becomes `string[]`. A named-substitutor argument goes to the
   * parameter with that name instead of the positional one. Parameters with a null name are not
   * bound positionally.
   */
  public static @NotNull JSTypeSubstitutor getSubstitutorForTypeArguments(final TypeScriptTypeParameter @NotNull [] parameters,
                                                                          @NotNull List<? extends JSType> typeArgumentsList) {
    // An empty argument list returns at once, so it also produces no default bindings.
    if (typeArgumentsList.size() == 0 || parameters.length == 0) return JSTypeSubstitutor.EMPTY;
    JSTypeSubstitutor genericArguments = new JSTypeSubstitutor();
    for (int i = 0; i < parameters.length; i++) {
      final TypeScriptTypeParameter parameter = parameters[i];
      JSType type = null;
      if (typeArgumentsList.size() > i) {
        type = typeArgumentsList.get(i);
      }

      if (!addFromNamedSubstitutor(parameters, genericArguments, type)) {
        if (type == null) {
          type = JSTypeUtils.applyGenericArguments(getTypeParameterDefaultType(parameter), genericArguments);
        }
        String name = parameter.getName();
        if (name != null) {
          JSTypeSubstitutor.JSTypeGenericId id = parameter.getGenericId();
          genericArguments.put(id, type);
        }
      }
    }
    return genericArguments;
  }

  private @NotNull JSTypeSubstitutor getInferredCallLikeTypeSubstitutor(@NotNull PsiElement resolvedFunction,
                                                                        @NotNull JSCallItem callItem,
                                                                        @NotNull GenericEvaluationContext context,
                                                                        @NotNull JSTypeSubstitutor explicitSubstitutor) {
    // With call inference switched off, only parameter defaults are used and the explicit mapping
    // is ignored.
    if (!context.inferCallGenerics) return getSubstitutorForDefaultParameters(resolvedFunction);

    return inferGenericTypesForCall(resolvedFunction, callItem, context.reporter, explicitSubstitutor.keys(), context.paramToSkip);
  }

  /**
   * Narrows a resolved element, such as a field or variable holding a function, to the function
   * item that fits the method expression. If none can be computed, the element is kept as is.
   */
  private static @Nullable PsiElement getResolvedFunction(@Nullable final JSExpression methodExpression,
                                                          @Nullable PsiElement resolvedFunction) {
    if (resolvedFunction != null) {
      final JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolvedFunction, methodExpression, false);
      if (functionItem != null) {
        resolvedFunction = functionItem;
      }
    }
    return resolvedFunction;
  }

  /**
   * Handles `super(...)` inside a TypeScript class's constructor. If the resolved constructor is
   * one of the class's indirect super constructors, the type arguments written on the first
   * `extends` entry are bound to the constructor's type parameters. Otherwise the enclosing
   * class's hierarchy is walked up to the class that declares the constructor. Any other case
   * gives an empty substitutor.
   */
  private static JSTypeSubstitutor getSuperExpressionTypeSubstitutor(@Nullable final PsiElement resolvedFunction,
                                                                     @NotNull final JSExpression methodExpression) {
    if (!isConstructorSuperCall(resolvedFunction, methodExpression)) return JSTypeSubstitutor.EMPTY;
    final TypeScriptClass tsClass = PsiTreeUtil.getStubOrPsiParentOfType(methodExpression, TypeScriptClass.class);
    if (tsClass != null && resolvedFunction instanceof TypeScriptFunction) {
      final JSReferenceList list = tsClass.getExtendsList();
      if (list != null) {
        if (tsClass.getIndirectSuperConstructors().contains(resolvedFunction)) {
          // Only the first `extends` expression is read; its parent node carries the `<...>` type
          // arguments.
          final JSExpression element = ArrayUtil.getFirstElement(list.getExpressions());
          final List<JSType> typesForGenerics = element != null
                                                ? getTypeArgumentsForDeclarations(
                                                  TypeScriptPsiUtil.getNestedTypeArguments(element.getParent()), null)
                                                : ContainerUtil.emptyList();
          TypeScriptFunction tsFunction = (TypeScriptFunction)resolvedFunction;
          return getSubstitutorForTypeArguments(tsFunction, typesForGenerics);
        }
        else {
          final JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(resolvedFunction, JSClass.class);
          return processClassWithGenericArguments(tsClass, ContainerUtil.emptyList(), parentClass, JSTypeSubstitutor.EMPTY);
        }
      }
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Builds the substitutor for accessing `member` at `place`. A proxy element is first replaced by
   * its explicit element. For an expression place and a qualified named member, the result starts
   * from `additionalSubstitutor`, and the full qualifier, explicit and call mapping computed with
   * `DEFAULT_CONTEXT` is added on top. Otherwise only `additionalSubstitutor` is returned, or an
   * empty substitutor when that is null.
   */
  public @NotNull JSTypeSubstitutor getTypeSubstitutorForMember(@Nullable PsiElement member,
                                                                @Nullable PsiElement place,
                                                                @Nullable JSTypeSubstitutor additionalSubstitutor) {
    if (member instanceof TypeScriptProxyImplicitElement) {
      member = ((TypeScriptProxyImplicitElement)member).getExplicitElement();
    }
    if (place instanceof JSExpression && member instanceof JSQualifiedNamedElement) {
      JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
      if(additionalSubstitutor != null) substitutor.putAll(additionalSubstitutor);

      JSCallLikeExpression callLikeExpression = TypeScriptSignatureChooser.getCallLikeExpression(place);
      substitutor.putAll(getInstance().getAllGenericTypeSubstitutor((JSExpression)place, member, member, callLikeExpression, DEFAULT_CONTEXT));
      return substitutor;
    }
    else {
      return additionalSubstitutor == null ? JSTypeSubstitutor.EMPTY : additionalSubstitutor;
    }
  }

  /**
   * TypeScript-only variant for a reference expression. When the reference's parent is a call
   * expression, the first resolved call or constructor signature provides the member and an extra
   * substitutor. Otherwise the member is used with no extra mapping. Non-TypeScript members and
   * non-reference places get an empty substitutor.
   */
  public @NotNull JSTypeSubstitutor getTypeSubstitutorForMember(@Nullable final JSElement member, @NotNull final PsiElement place) {
    if (member != null && DialectDetector.isTypeScript(member) && place instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)place;
      if (referenceExpression.getParent() instanceof JSCallExpression) {
        List<JSFunctionWithSubstitutor> elements = TypeScriptSignatureChooser.resolveConstructorOrCallSignature(referenceExpression);
        JSFunctionWithSubstitutor functionWithSubstitutor = ContainerUtil.getFirstItem(elements);
        if (functionWithSubstitutor != null) {
          final JSFunctionItem functionItem = functionWithSubstitutor.myFunctionItem;
          final JSTypeSubstitutor additionalSubstitutor = functionWithSubstitutor.myTypeSubstitutor;

          return getTypeSubstitutorForMember(functionItem, place, additionalSubstitutor);
        }
      }
      return getTypeSubstitutorForMember(member, place, null);
    }
    else {
      return JSTypeSubstitutor.EMPTY;
    }
  }

  /**
   * True only for a `super` expression that is directly called and resolves to a constructor
   * function.
   */
  private static boolean isConstructorSuperCall(@Nullable PsiElement resolveResult, @Nullable PsiElement callExpression) {
    return callExpression instanceof JSSuperExpression && callExpression.getParent() instanceof JSCallExpression &&
           resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor();
  }

  /**
   * Fills `genericArguments` in place from explicit `<...>` declarations by position. It does
   * nothing when either array is empty. A missing trailing argument takes the parameter's raw
   * default, and unlike `getSubstitutorForTypeArguments` earlier bindings are not applied to it.
   * Parameters are bound even when their name is null.
   */
  public static void fillExplicitGenericArguments(final TypeScriptTypeParameter @NotNull [] typeParameters,
                                                  final JSTypeDeclaration @NotNull [] typeArguments,
                                                  final @NotNull JSTypeSubstitutor genericArguments) {
    if (typeParameters.length == 0 || typeArguments.length == 0) {
      return;
    }

    for (int i = 0; i < typeParameters.length; i++) {
      final TypeScriptTypeParameter parameter = typeParameters[i];
      final JSTypeDeclaration typeArgument = typeArguments.length > i ? typeArguments[i] : null;
      JSType type = typeArgument != null ? typeArgument.getJSType() : null;

      if (!addFromNamedSubstitutor(typeParameters, genericArguments, type)) {
        if (type == null) {
          type = getTypeParameterDefaultType(parameter);
        }

        genericArguments.put(parameter.getGenericId(), type);
      }
    }
  }

  /**
   * Returns true for any named-substitutor type, which tells the caller to skip the positional
   * binding. The real type is stored only if a parameter has the matching name; otherwise nothing
   * is added for that position.
   */
  private static boolean addFromNamedSubstitutor(TypeScriptTypeParameter @NotNull [] typeParameters,
                                                 @NotNull JSTypeSubstitutor genericArguments,
                                                 JSType type) {
    if (!(type instanceof JSNamedTypeSubstitutorType)) return false;

    String genericName = ((JSNamedTypeSubstitutorType)type).getGenericName();
    Optional<TypeScriptTypeParameter> first = Arrays.stream(typeParameters).filter(p -> genericName.equals(p.getName())).findFirst();
    first.ifPresent(parameter -> genericArguments.put(parameter.getGenericId(), ((JSNamedTypeSubstitutorType)type).getRealType()));
    return true;
  }

  /**
   * Always returns a fresh substitutor seeded from `genericArguments`. If the resolved element
   * owns a type parameter list, the call's nested `<...>` arguments are bound to it. If the
   * element's enclosing class owns type parameters, the arguments of a `new` expression are bound
   * to the class's parameters, as in `new Box<string>()` giving `Box`'s `T ↦ string`. Other calls
   * pass no arguments for the class, so no class parameters are bound.
   */
  public static @NotNull JSTypeSubstitutor getCallExplicitTypeSubstitutor(@Nullable final PsiElement resolveResult,
                                                                          @Nullable final JSCallItem callItem,
                                                                          @Nullable JSTypeSubstitutor genericArguments) {
    if (!(resolveResult instanceof TypeScriptTypeParameterListOwner)) {
      return genericArguments == null ? JSTypeSubstitutor.EMPTY : new JSTypeSubstitutor(genericArguments);
    }
    JSTypeSubstitutor substitutor = genericArguments == null ? new JSTypeSubstitutor() : new JSTypeSubstitutor(genericArguments);

      final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)resolveResult).getTypeParameterList();

      if (typeParameterList != null) {
        final TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();

        final JSTypeDeclaration[] typeArguments =
          callItem instanceof PsiElement ? TypeScriptPsiUtil.getNestedTypeArguments((PsiElement)callItem) : JSTypeDeclaration.EMPTY_ARRAY;

        fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
      }

      final PsiElement element = PsiTreeUtil.getStubOrPsiParentOfType(resolveResult, JSClass.class);
      if (element instanceof TypeScriptTypeParameterListOwner) {
        final JSClass clazz = (JSClass)element;

        final TypeScriptTypeParameter[] typeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(clazz);

        if (typeParameters.length > 0) {
          final JSTypeDeclaration[] typeArguments =
            callItem instanceof TypeScriptNewExpression ? callItem.getTypeArguments() : JSTypeDeclaration.EMPTY_ARRAY;

          fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
        }
      }

      return substitutor;
    }

  /**
   * A null type becomes `any` built from the context in every case. A non-null type is returned by
   * each remaining branch, whether the context is invalid, non-TypeScript or TypeScript.
   */
  public static @NotNull JSType getExplicitTypeOrAnyIfTypeScript(final @Nullable PsiElement context,
                                                                 final @Nullable JSType type) {
    if (type == null) {
      return JSAnyType.get(context, false);
    }
    else if (context == null || !context.isValid()) {
      return type;
    }
    else {
      DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
      if (holder == null || !holder.isTypeScript){
        return type;
      }
      return getExplicitTypeOrAny(context, type);
    }
  }
  
  public static @NotNull JSType getExplicitTypeOrAny(@NotNull final PsiElement expression, final @Nullable JSType type) {
    return type == null ? JSAnyType.get(expression, false) : type;
  }

  /**
   * Resolves the qualified name of the qualifier type, using the type's source element as the
   * lookup anchor, and keeps only class results. The result is an empty list when the type is
   * null, has no qualified name, or has no source element.
   */
  public static @NotNull Collection<JSClass> getQualifierClasses(final @Nullable JSType qualifierType,
                                                                 final @Nullable PsiElement place) {
    if (qualifierType == null) {
      return ContainerUtil.emptyList();
    }
    final JSTypeSource source = qualifierType.getSource();
    final String type = JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false);
    final PsiElement element = source.getSourceElement();
    if (type != null && element != null) {
      final Collection<? extends PsiElement> elements = getElementsForQualifierClassName(type, element, place);
      final List<JSClass> result = ContainerUtil.newSmartList();
      for (PsiElement psiElement : elements) {
        if (psiElement instanceof JSClass) {
          result.add((JSClass)psiElement);
        }
      }
      return result;
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Chooses a resolver by dialect. For a plain JavaScript place, predefined library elements are
   * resolved globally by name. Non-TypeScript elements first try ES6 qualified-name resolution and
   * fall back to the global lookup when it finds nothing. Every other case, including a JavaScript
   * place with a TypeScript source element, is resolved through the TypeScript import handler with
   * an unknown context.
   */
  @NotNull
  private static Collection<? extends PsiElement> getElementsForQualifierClassName(final @NotNull String type,
                                                                                   final @NotNull PsiElement element,
                                                                                   final @Nullable PsiElement place) {
    boolean isJSPlace = place != null && !DialectDetector.isTypeScript(place);
    if (isJSPlace) {
      if (JSCorePredefinedLibrariesProvider.isLibraryElement(element)) {
        return JavaScriptQualifiedItemProcessor.resolveGlobalTypeElementsByName(type, place);
      }

      if (!DialectDetector.isTypeScript(element)) {
        final Collection<PsiElement> elements = new ES6QualifiedNameResolver(element).resolveQualifiedName(type);
        if (elements.size() > 0) return elements;
        return JavaScriptQualifiedItemProcessor.resolveGlobalTypeElementsByName(type, place);
      }
    }

    final JSTypeResolveResult resolveResults = TypeScriptImportHandler.getInstance().resolveMainElementName(type, element, JSContext.UNKNOWN);
    final Collection<? extends PsiElement> collection = resolveResults.getElements();

    return collection;
  }

  /**
   * One declaration per type parameter, in order; the result is an empty list for no parameters.
   */
  public static @NotNull List<TypeScriptGenericDeclarationTypeImpl> buildGenericParameterDeclarations(@NotNull final TypeScriptTypeParameter[] parameters) {
    if (parameters.length == 0) {
      return ContainerUtil.emptyList();
    }
    final List<TypeScriptGenericDeclarationTypeImpl> generics = new ArrayList<>();
    for (TypeScriptTypeParameter parameter : parameters) {
      TypeScriptGenericDeclarationTypeImpl declaration = buildGenericParameterDeclaration(parameter);
      generics.add(declaration);
    }
    return generics;
  }

  /**
   * Converts each declaration into its generic parameter type; `hasGenericsCompatibilityErrors`
   * reads constraints from these.
   */
  public static @NotNull List<JSType> buildGenericParameters(@NotNull final TypeScriptTypeParameter[] parameters) {
    final List<JSType> list =
      ContainerUtil.map(buildGenericParameterDeclarations(parameters), declaration -> declaration.toGenericParameter());
    return list;
  }

  /**
   * Constraint and default are computed lazily and at most once, even under concurrent access.
   * Each is null when the parameter declares none, so a missing constraint is distinct from an
   * `any` constraint.
   */
  public static @NotNull TypeScriptGenericDeclarationTypeImpl buildGenericParameterDeclaration(@NotNull TypeScriptTypeParameter parameter) {
    final TypeScriptType constraint = parameter.getTypeConstraint();
    final TypeScriptType parameterDefault = parameter.getDefault();

    final NotNullLazyValue<JSType> constraintType = constraint == null ? null : AtomicNotNullLazyValue.createValue(() -> constraint.getJSType());
    final NotNullLazyValue<JSType> defaultType = parameterDefault == null ? null : AtomicNotNullLazyValue.createValue(() -> parameterDefault.getJSType());

    final JSTypeSubstitutor.JSTypeGenericId genericId = parameter.getGenericId();
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(parameter, true);
    return new TypeScriptGenericDeclarationTypeImpl(genericId, constraintType, defaultType, source);
  }

  /**
   * Uses the function item the function type was built from as the source element for the generic
   * lookup.
   */
  public static @NotNull JSType applyTypeScriptGenericArguments(@NotNull JSFunctionTypeImpl functionType,
                                                                @NotNull JSCallExpression callExpression) {
    return applyTypeScriptGenericArguments(functionType, callExpression, functionType.getSourceFunctionItem());
  }

  /**
   * Applies the call's generics to a function type with the evaluator chosen for the call's PSI
   * context, which may be this one or another dialect's, using the default evaluation context.
   */
  public static @NotNull JSType applyTypeScriptGenericArguments(@NotNull JSFunctionType functionType,
                                                                @NotNull JSCallItem callItem,
                                                                @Nullable PsiElement sourceElement) {
    JSType type = JSGenericTypesEvaluator.getEvaluator(callItem.getPsiContext())
      .evaluateGenerics(functionType, callItem, sourceElement, DEFAULT_CONTEXT);
    return type;
  }

  /**
   * Maps the generic parameters of `genericOwner` as seen from `contextClass`, for example an
   * ancestor's type parameters viewed from a subclass. The hierarchy walk starts with no explicit
   * arguments. An owner without type parameters yields an empty substitutor.
   */
  public static @NotNull JSTypeSubstitutor getTypeSubstitutorForExtendClass(final @NotNull JSClass contextClass,
                                                                            final @NotNull JSClass genericOwner) {
    if (!(genericOwner instanceof TypeScriptTypeParameterListOwner)) return JSTypeSubstitutor.EMPTY;
    final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)genericOwner).getTypeParameterList();
    if (typeParameterList == null) return JSTypeSubstitutor.EMPTY;
    final TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
    if (parameters.length <= 0) return JSTypeSubstitutor.EMPTY;
    final JSTypeSubstitutor substitutor =
      processClassWithGenericArguments(contextClass, ContainerUtil.emptyList(), genericOwner, JSTypeSubstitutor.EMPTY);
    return substitutor;
  }
}
