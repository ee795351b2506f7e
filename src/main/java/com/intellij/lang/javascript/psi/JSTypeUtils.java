/*
 * Provides static helpers for the JavaScript/TypeScript type model. They parse type strings into
 * JSType objects and serialize them back, and classify types as instance, array-like, promise,
 * iterable, literal or enum. They also extract component types from arrays, tuples, generics and
 * indexers, and substitute generic arguments through type-hierarchy transformers. Most checks
 * first normalize a type with getValuableType (substitute, then strip one decoration layer) or
 * with processExpandedType, which walks unions, typedefs, aliases and wrappers and keeps a set of
 * resolved type ids so a cycle is not revisited. areArgumentsAssignable matches argument lists
 * against parameter lists position by position, covering rest, optional, spread and tuple items.
 * The class keeps no mutable state.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSAliasTypeImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCacheableTypeTransformerBase;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveExpandTransformer;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadType;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeParser;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeWithGenericParameters;
import com.intellij.lang.javascript.psi.types.JSTypeWithOuterGenerics;
import com.intellij.lang.javascript.psi.types.JSTypeWithWidening;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.JSWrapperType;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyTypeofType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holder of static methods only; the private constructor below prevents instances.
 */
public class JSTypeUtils {

  /**
   * Upper bound on the wrapper layers that unwrapType strips, so a chain of JSWrapperType objects
   * whose original types lead back to each other ends after ten steps with whatever type was
   * reached.
   */
  public static final int MAX_ALIASES_TO_UNWRAP = 10;

  @Nullable
  public static PsiElement getScopeInOriginalTree(@NotNull PsiElement scope) {
    if (scope instanceof ImplicitJSVariableImpl) return scope;
    final PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(scope);
    if (originalElement != null) {
      return originalElement;
    }
    // Fallback: the leaf found at the same start offset in the original file, which need not be an
    // element equivalent to scope and may be null.
    final PsiElement someElementAtOriginalTree = scope.getContainingFile().getOriginalFile().findElementAt(scope.getTextRange().getStartOffset());
    return someElementAtOriginalTree;
  }

  private JSTypeUtils() {}

  /**
   * Maps the ActionScript integer names int and uint onto Number; any other string, including
   * null, passes through unchanged.
   */
  public static String transformActionScriptSpecificTypesIntoEcma(String type) {
    if ("int".equals(type) || "uint".equals(type)) {
      type = "Number";
    }
    return type;
  }

  public static boolean isInstanceType(@Nullable JSType type) {
    // After substitution and removal of one decoration, only a namespace in instance context that
    // is not flagged as a declaration qualifies. A declaration namespace is rejected here but
    // accepted by isInstanceOrPrototype.
    type = getValuableType(type);
    return type instanceof JSNamespace && ((JSNamespace)type).getJSContext() == JSContext.INSTANCE && !((JSNamespace)type).isDeclaration();
  }

  public static boolean isInstanceOrPrototype(@Nullable JSType type) {
    type = getValuableType(type);
    return type instanceof JSNamespace && ((JSNamespace)type).getJSContext() == JSContext.INSTANCE;
  }

  /**
   * Decides whether assigning a previously unknown property to a value of this type is accepted.
   * Null and loose catch-all types (any, Object, arrays, functions, two-argument map-like
   * generics) accept it, and so do non-strict sources. Strict instance types reject it and fresh
   * object literals accept it. A JavaScript record type whose source element is a comment or an
   * implicit element rejects it, and everything else accepts.
   */
  public static boolean isNewPropertiesDefinitionAllowed(@Nullable JSType type) {
    type = getValuableType(type);
    if (type == null ||
        type instanceof JSAnyType ||
        type instanceof JSObjectType ||
        type instanceof JSArrayType ||
        type instanceof JSPrimitiveFunctionType ||
        type instanceof JSFunctionTypeImpl ||
        isMapType(type)) {
      return true;
    }
    // The strictness check comes before the instance check, so a loosely inferred instance type
    // still accepts new properties.
    if (!type.isSourceStrict()) return true;
    if (isInstanceType(type)) return false;
    if (type instanceof JSFreshObjectLiteralType) return true;
    if (type instanceof JSRecordType && type.isJavaScript()) {
      PsiElement sourceElement = type.getSourceElement();
      if (sourceElement instanceof PsiComment || sourceElement instanceof JSImplicitElement) {
        return false;
      }
    }
    return true;
  }

  public static boolean isStrictType(@Nullable JSType type) {
    // Only one decoration layer is removed before the test. A null type fails through
    // isRestrictiveType's null check before getSource is reached.
    if (type instanceof JSDecoratedType) {
      type = ((JSDecoratedType)type).getOriginalType();
    }
    return isRestrictiveType(type) && type.getSource().isStrict();
  }

  @Contract("null -> false")
  public static boolean isRestrictiveType(@Nullable JSType type) {
    // Here a type is restrictive when it narrows the values it accepts: null, any, an any-union
    // and Object all fail the test.
    return type != null &&
           !(type instanceof JSAnyType) &&
           !(type instanceof JSUnionType && ((JSUnionType)type).isAnyType()) &&
           !(type instanceof JSObjectType);
  }

  @Nullable
  @Contract("null -> null; !null -> !null")
  public static String serializeType(@Nullable JSType type) {
    // Ecma-sourced types serialize as their simple type text, while the others go through
    // JSTypeSerializer. The two forms of one type shape can differ, so a reader must use the parse
    // method matching the writer.
    if (type == null) return null;
    if (type.getSource().isEcma()) return type.getTypeText(JSType.TypeTextFormat.SIMPLE);
    StringBuilder builder = new StringBuilder();
    JSTypeSerializer.TYPE_SERIALIZER.write(type, builder);
    return builder.toString();
  }

  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedOrJSDocType(@Nullable String typeString, @NotNull JSTypeSource source) {
    // Both parse entry points delegate to createType with no comment allowed after the type text;
    // null or empty input yields null.
    return createType(typeString, source);
  }

  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source);
  }

  @Nullable
  public static JSType createTypeFromJSDoc(@Nullable String typeString, @NotNull JSTypeSource source) {
    // The third constructor argument switches the parser into JSDoc mode; trailing comments are
    // not accepted. Null or empty input yields null.
    if (StringUtil.isEmpty(typeString)) return null;
    JSTypeParser parser = new JSTypeParser(typeString, source, true);
    return parser.parse(false);
  }

  @Nullable
  public static JSType createType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source, false);
  }

  @Nullable
  public static JSType createType(@Nullable String typeString, @NotNull JSTypeSource source, boolean allowCommentAfterType) {
    // An empty or null string never reaches the parser. allowCommentAfterType is handed to parse
    // and decides whether a comment may follow the type text.
    if (StringUtil.isEmpty(typeString)) return null;
    JSTypeParser parser = new JSTypeParser(typeString, source);
    return parser.parse(allowCommentAfterType);
  }

  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createParameterType(typeString, source, false, false);
  }

  @Nullable
  public static JSParameterTypeDecorator createParameterType(
    @Nullable String typeString,
    @NotNull JSTypeSource source,
    boolean allowCommentAfterType,
    boolean isFromJSDoc
  ) {
    // Unlike createType, the result comes from parseParameterType, so it is a decorator that
    // carries parameter flags beside the type; isFromJSDoc selects the JSDoc parser mode.
    if (StringUtil.isEmpty(typeString)) return null;
    JSTypeParser parser = new JSTypeParser(typeString, source, isFromJSDoc);
    return parser.parseParameterType(allowCommentAfterType);
  }

  @Contract("null -> false")
  public static boolean isArrayLikeType(@Nullable JSType type) {
    // The type is expanded before any test. Arrays, Array generics and tuples qualify directly. A
    // generic parameter qualifies through its constraint, e.g. T whose constraint is string[]
    // passes because a JSArrayType is indexable.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSArrayType ||
        type instanceof JSGenericTypeImpl && JSArrayType.isGenericArray((JSGenericTypeImpl)type) ||
        type instanceof JSTupleType) {
      return true;
    }
    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      return constraintType != null && isIterableCollectionType(constraintType);
    }
    return false;
  }

  public static boolean isIterableCollectionType(@NotNull JSType type) {
    // Checks, in order, an indexable component without indexers, the typed-array names,
    // IArguments, and finally a record member keyed by the iterator symbol. The last check builds
    // the record view of the type through asRecordType.
    if (isIndexableType(type)) {
      return true;
    }
    if (JSNamedType.isNamedTypeWithNames(type, JSCommonTypeNames.TYPED_ARRAY_NAMES)) {
      return true;
    }
    if (JSNamedType.isNamedTypeWithName(type, "IArguments")) {
      return true;
    }
    return type.asRecordType().hasProperty("[Symbol.iterator]");
  }

  public static boolean isIndexableType(@NotNull JSType type) {
    // Index signatures are excluded here, so a record that has only a string indexer is not
    // indexable by this test.
    return getIndexableComponentType(type, false) != null;
  }

  public static boolean isMapType(@NotNull JSType type) {
    // Accepts only two-argument generics whose named base has the simple text Array, Object, Map
    // or WeakMap. For example Map<K, V> passes and Array<number>, with one argument, fails.
    if (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getArguments().size() == 2) {
      final JSType baseType = ((JSGenericTypeImpl)type).getType();
      if (baseType instanceof JSNamedType) {
        final String typeText = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
        return "Array".equals(typeText) || "Object".equals(typeText) || "Map".equals(typeText) || "WeakMap".equals(typeText);
      }
    }

    return false;
  }

  public static boolean isExactlyPromiseLikeType(@Nullable JSType type) {
    // Generics are reduced to their base name before the comparison, so Promise<T> matches while a
    // class that extends Promise does not.
    type = getValuableType(type);
    if (type == null) return false;
    String qualifiedName = getQualifiedNameMatchingType(type, false);
    return "Promise".equals(qualifiedName) || "PromiseLike".equals(qualifiedName);
  }

  public static boolean isPromiseLikeType(@Nullable JSType type) {
    // Substitutes first. It then accepts exact promise types, generics whose base is one, and
    // unions whose every member is promise-like or a non-strict any. Promise<A> | non-strict any
    // gives true, while Promise<A> | string gives false.
    if (type == null) return false;
    type = type.substitute();
    if (isExactlyPromiseLikeType(type)) return true;
    if (type instanceof JSGenericTypeImpl) {
      if (isExactlyPromiseLikeType(((JSGenericTypeImpl)type).getType())) return true;
    }
    if (type instanceof JSUnionType) {
      return ((JSUnionType)type).getTypes().stream().allMatch(
        type1 -> type1 instanceof JSAnyType && !type1.isSourceStrict() || isPromiseLikeType(type1)
      );
    }
    return false;
  }

  /**
   * Returns Promise<jsType>
   */
  @NotNull
  public static JSType wrapInPromiseType(@NotNull JSType jsType, @NotNull JSTypeSource typeSource) {
    JSType promiseType;
    // The Promise name is created as explicitly declared and anchored at typeSource's source
    // element, and the result wraps jsType as its only argument.
    promiseType = JSNamedTypeFactory.createExplicitlyDeclaredType("Promise", typeSource.getSourceElement());
    return new JSGenericTypeImpl(typeSource, promiseType, jsType);
  }

  /**
   * Returns the type argument if type is Promise or PromiseLike (also through the class hierarchy), null otherwise
   */
  @Nullable
  public static JSType getPromiseComponentTypeOrNull(@NotNull JSType type) {
    // Hierarchy traversal is on, so a generic class deriving from Promise yields the component
    // found through its base class. A non-generic type gives null even when it is named Promise.
    if (type instanceof JSGenericTypeImpl) {
      return getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type, (el) -> {
        if (!(el instanceof JSNamedType)) {
          return false;
        }
        return JSNamedType.isNamedTypeWithName(el, "Promise") || JSNamedType.isNamedTypeWithName(el, "PromiseLike");
      }, true);
    }
    return null;
  }

  /**
   * Returns the component type of an indexable type.
   * For arrays and tuples returns the element type, for known single-argument generics the type argument,
   * for record types the type of a numeric or string indexer.
   * @param type source type.
   */
  public static JSType getIndexableComponentType(@Nullable final JSType type) {
    // Index signatures are included here, unlike isIndexableType, which passes false.
    return getIndexableComponentType(type, true);
  }

  @Nullable
  public static JSType getIndexableComponentType(@Nullable final JSType type, boolean includeIndexers) {
    // An array without a recorded element type yields a non-strict any in the array's language, so
    // arrays always produce a component.
    if (type instanceof JSArrayType) {
      return ObjectUtils.coalesce(((JSArrayType)type).getType(),
                                  JSAnyType.getWithLanguage(type.getSource().getLanguage(), false));
    }
    if (type instanceof JSTupleType) {
      // A tuple is converted to its array form and run again with indexers off, so the tuple's
      // element union comes back from the array branch.
      return getIndexableComponentType(((JSTupleType)type).toArrayType(true), false);
    }
    if (type instanceof JSGenericTypeImpl) {
      // Only the containers listed in isSingleGenericComponentType count. Hierarchy traversal lets
      // a subclass of one of them answer as well.
      return getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type, JSTypeUtils::isSingleGenericComponentType,
                                                    true);
    }
    if (type instanceof JSRecordType && includeIndexers) {
      final JSRecordType recordType = (JSRecordType)type;
      // A numeric indexer wins over a string indexer, so { [i: number]: A; [k: string]: B } yields
      // A.
      JSRecordType.IndexSignature indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
      if (indexer == null) {
        indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
      }
      if (indexer != null) {
        return indexer.getMemberType();
      }
    }
    else if (type instanceof JSSpreadType) {
      return ((JSSpreadType)type).getComponentType();
    }
    return null;
  }

  /**
   * @param acceptType checks the base type of the generic type.
   * @param traverseClassHierarchy if true, search for component type in base classes
   * @return the generic argument of the generic type if its base type (or a base class) is accepted, null otherwise.
   */
  @Nullable
  public static JSType getSingleGenericArgTypeFromGenericType(
    @NotNull JSGenericTypeImpl genericType,
    @NotNull Predicate<? super JSType> acceptType,
    boolean traverseClassHierarchy
  ) {
    // When the base itself is accepted, the last argument is returned. TypeScript requires exactly
    // one argument, so JavaScript Object<K, V> yields V while the same shape in TypeScript yields
    // null.
    JSType baseType = genericType.getType();
    if (!(baseType instanceof JSNamedType)) return null;
    List<JSType> genericArguments = genericType.getArguments();
    if (genericArguments.isEmpty()) return null;
    if (acceptType.test(baseType)) {
      if (genericArguments.size() != 1 && baseType.isTypeScript()) {
        return null;
      }
      return genericArguments.get(genericArguments.size() - 1);
    }
    if (!traverseClassHierarchy) return null;
    if (!(baseType instanceof JSResolvableType)) return null;
    // Hierarchy path: the base is resolved to a class, the generic's arguments are bound to that
    // class's type parameters, and ancestors are walked until one is accepted by the predicate.
    JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)baseType).resolveType();
    JSClass sourceElement = resolvedTypeInfo.getDeclarationOfType(JSClass.class);
    if (sourceElement == null) return null;
    JSTypeSubstitutor typeArguments = sourceElement instanceof TypeScriptTypeParameterListOwner
                                      ? TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(
      (TypeScriptTypeParameterListOwner)sourceElement, genericArguments)
                                      : JSTypeSubstitutor.EMPTY;
    Ref<JSType> indexerType = new Ref<>();
    JSClassUtils.processClassesInHierarchy(sourceElement, true,
      (klass, typeSubstitutor, fromImplements, fromStaticContext, depth) -> {
        // sourceElement itself is skipped because its base type already failed the predicate, and
        // ancestors without a qualified name are passed over.
        if (klass instanceof TypeScriptTypeParameterListOwner && klass != sourceElement) {
          String qualifiedName = klass.getQualifiedName();
          if (qualifiedName == null) return true;
          JSType type = klass.getJSType();
          if (acceptType.test(type)) {
            TypeScriptTypeParameter[] parameters = ((TypeScriptTypeParameterListOwner)klass).getTypeParameters();
            if (parameters.length == 0) return true;
            List<JSType> generics = TypeScriptGenericTypesEvaluator.buildGenericParameters(parameters);
            if (generics.size() == 0) return true;
            // The accepted ancestor's first type parameter is taken as the component and rewritten
            // through the substitutor accumulated along the hierarchy, which maps it to the
            // caller's actual argument.
            JSType componentType = generics.get(0);
            indexerType.set(applyGenericArguments(componentType, typeSubstitutor));
            // Returning false stops the walk at the first accepted ancestor, so a nearer base
            // class wins over a farther one.
            return false;
          }
        }
        return true;
      }, Conditions.alwaysTrue(), typeArguments);
    return indexerType.get();
  }


  /**
   * Matches the simple type text of a generic's base against exactly fifteen container names; each
   * has its element type as its single component argument.
   */
  private static boolean isSingleGenericComponentType(@NotNull JSType baseType) {
    switch (baseType.getTypeText(JSType.TypeTextFormat.SIMPLE)) {
      case "Vector":
      case "Array":
      case "Object":
      case "ReadonlyArray":
      case "ArrayLike":
      case "Iterable":
      case "AsyncIterable":
      case "Iterator":
      case "Generator":
      case "AsyncIterator":
      case "AsyncGenerator":
      case "IterableIterator":
      case "AsyncIterableIterator":
      case "Set":
      case "WeakSet":
        return true;
      default:
        return false;
    }
  }

  @Nullable
  public static JSType getIterableComponentType(@NotNull final JSType type) {
    // Both sync and async iteration protocols are allowed.
    return getIterableComponentType(type, true, true);
  }

  @Nullable
  public static JSType getIterableComponentType(@NotNull final JSType type, boolean allowAsyncIterable, boolean allowNonAsyncIterable) {
    // Order of attempts: the indexable component (indexers included), then the sync iterator
    // protocol, then the async one. A type that is both indexable and iterable therefore takes its
    // component from indexing.
    JSType realType = type.substitute();

    JSType componentType = getIndexableComponentType(realType);
    if (componentType != null) {
      return componentType;
    }

    JSRecordType recordType = realType.asRecordType();

    // iterables:
    componentType = allowNonAsyncIterable ? getIteratorComponentType(recordType) : null;
    if (componentType != null) {
      return componentType;
    }

    componentType = allowAsyncIterable ? getAsyncIteratorComponentType(recordType) : null;
    if (componentType != null) {
      return componentType;
    }

    return null;
  }

  @Nullable
  private static JSType getIteratorComponentType(JSRecordType recordType) {
    return getCustomIteratorComponentType(recordType,
                                          "[Symbol.iterator]",
                                          "Iterator",
                                          "IterableIterator",
                                          "Generator");
  }

  @Nullable
  private static JSType getAsyncIteratorComponentType(JSRecordType recordType) {
    return getCustomIteratorComponentType(recordType,
                                          "[Symbol.asyncIterator]",
                                          "AsyncIterator",
                                          "AsyncIterableIterator",
                                          "AsyncGenerator");
  }

  @Nullable
  private static JSType getCustomIteratorComponentType(JSRecordType recordType,
                                                       String iteratorSymbol,
                                                       String... iteratorClassNames) {
    // Reads the symbol-keyed member, takes a function's return type and resolves a return wrapper.
    // If the result is a generic named like one of the given classes, its first argument is
    // returned. A member typed as a function returning Iterator<number> gives number, and a
    // non-generic result gives null.
    JSRecordType.PropertySignature propertySignature = recordType.findPropertySignature(iteratorSymbol);
    if (propertySignature == null) return null;
    JSType iteratorType = propertySignature.getJSType();
    if (iteratorType instanceof JSFunctionTypeImpl) {
      iteratorType = ((JSFunctionTypeImpl)iteratorType).getReturnType();
    }
    if (iteratorType instanceof JSFunctionReturnWrapperType) {
      iteratorType = iteratorType.substitute();
    }
    if (iteratorType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)iteratorType;
      String typeName = getQualifiedNameMatchingType(iteratorType, false);
      if (ArrayUtil.contains(typeName, iteratorClassNames)) {
        return ContainerUtil.getFirstItem(genericType.getArguments());
      }
    }
    return null;
  }

  public static boolean typeCanBeAssignedWithoutCoercion(@NotNull JSType lOpType, @Nullable JSType rOpType) {
    // Answers whether storing rOpType into lOpType needs no implicit conversion. number takes int,
    // number and uint, but int and uint take only each other, so int from number gives false.
    if (lOpType instanceof JSNumberType) return rOpType instanceof JSIntType
                                                || rOpType instanceof JSNumberType
                                                || rOpType instanceof JSUintType;
    if ((lOpType instanceof JSIntType) || (lOpType instanceof JSUintType)) return rOpType instanceof JSIntType
                                                                                  || rOpType instanceof JSUintType;

    // Object takes any source, and special, undefined, null and void targets need an equivalent
    // source.
    if (lOpType instanceof JSObjectType) return true;
    if (lOpType instanceof JSSpecialNamedTypeImpl
        || (lOpType instanceof JSUndefinedType)
        || (lOpType instanceof JSNullType)
        || (lOpType instanceof JSVoidType)) return lOpType.isEquivalentTo(rOpType, null);

    if (lOpType instanceof JSUnionType) {
      boolean anyTypeCanBeAssignedWithoutCoercion = false;
      // A union target passes when any member passes; the loop does not stop at the first match.
      for (JSType lOpTypePart : ((JSUnionType)lOpType).getTypes()) {
        anyTypeCanBeAssignedWithoutCoercion |= typeCanBeAssignedWithoutCoercion(lOpTypePart, rOpType);
      }
      return anyTypeCanBeAssignedWithoutCoercion;
    }

    // Any other target rejects a missing, any, Object, undefined, null or void source and accepts
    // everything else.
    if ((rOpType == null) ||
        (rOpType instanceof JSAnyType) ||
        (rOpType instanceof JSObjectType) ||
        (rOpType instanceof JSUndefinedType) ||
        (rOpType instanceof JSNullType) ||
        (rOpType instanceof JSVoidType)) {
      return false;
    }

    return true;
  }

  @NotNull
  public static String getTypeMatchingNamespace(@NotNull String type) {
    // Parses the text as TypeScript and reduces it to a namespace name; when parsing fails or no
    // name exists, the input text is returned unchanged.
    JSType jsType = createType(type, JSTypeSource.EMPTY_TS);
    if (jsType == null) return type;

    String qName = getQualifiedNameMatchingType(jsType, false);
    return qName != null ? qName : type;
  }

  @Nullable
  public static String getQualifiedNameMatchingType(@NotNull JSType type, boolean resolved) {
    // for function type return Function class
    type = unwrapDecorations(type);
    if (type instanceof JSTypeWithOuterGenerics) {
      return getQualifiedNameMatchingType(((JSTypeWithOuterGenerics)type).getOriginalType(), resolved);
    }
    else if (type instanceof JSGenericTypeImpl) {
      return getQualifiedNameMatchingType(((JSGenericTypeImpl)type).getType(), resolved);
    }
    else if ((type instanceof JSArrayType) && !((JSArrayType)type).isPrimitive()) {
      // Non-primitive arrays report their own type name; a primitive array falls through to the
      // later branches.
      return ((JSArrayType)type).getTypeName();
    }
    else if (type instanceof JSNullType || type instanceof JSUndefinedType) {
      return null;
    }
    else if (type instanceof JSStringType) {
      return "String";
    }
    else if (type instanceof JSNumberType) {
      return "Number";
    }
    else if (type instanceof JSBigIntType) {
      return "BigInt";
    }
    else if (type instanceof JSBooleanType || type instanceof TypeScriptTypePredicateTypeImpl) {
      return "Boolean";
    }
    else if (type instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType == null) return null;
      return getQualifiedNameMatchingType(constraintType, resolved);
    }
    else if (type instanceof JSFunctionTypeImpl) {
      return getFunctionTypeName(type.getSource().getScope(), false);
    }
    else if (type instanceof JSTupleType) {
      return "Array";
    }
    else if (type instanceof JSNamedType) {
      String text = type.getTypeText(resolved ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE);
      // Every occurrence of "prototype." is removed, so named text a.prototype.b becomes a.b.
      return StringUtil.replace(text, "prototype.", "");
    } else {
      return null;
    }
  }

  @NotNull
  public static String getFunctionTypeName(@Nullable PsiFile scope, boolean newable) {
    // With a tsconfig that enables strictBindCallApply, functions map to CallableFunction, or
    // NewableFunction when newable. Without a scope, a config or that option the name is Function.
    TypeScriptConfig config = scope == null ? null : TypeScriptConfigUtil.getConfigForPsiFile(scope);
    return config != null && config.strictBindCallApply()
           ? (newable ? "NewableFunction" : "CallableFunction")
           : "Function";
  }

  @Nullable
  public static JSNamespace getNamespaceMatchingType(@NotNull JSType type, boolean forcedExplicitlyDeclared) {
    // For a generic, the base namespace is found first. When type arguments for it can be located
    // in the class hierarchy relative to the generic's source element, it is wrapped in
    // JSTypeWithOuterGenerics so later member lookups see the arguments. Generic parameters go
    // through their constraint, namespaces are returned or copied as strict, and other types give
    // null.
    type = unwrapDecorations(type);
    if (type instanceof JSGenericTypeImpl) {
      final JSNamespace namespace = getNamespaceMatchingType(((JSGenericTypeImpl)type).getType(), forcedExplicitlyDeclared);
      if (namespace != null) {
        final PsiElement sourceElement = type.getSource().getSourceElement();
        final JSQualifiedName name = namespace.getQualifiedName();
        if (sourceElement != null && name != null) {
          JSTypeSubstitutor typeSubstitutor = JSGenericTypesEvaluatorBase.findTypeArgumentsForClassInHierarchy(type, name, sourceElement);
          if (!typeSubstitutor.isEmpty()) {
            return new JSTypeWithOuterGenerics(namespace, typeSubstitutor);
          }
        }
      }
      return namespace;
    }
    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType == null) return null;
      return getNamespaceMatchingType(constraintType, forcedExplicitlyDeclared);
    }
    if (type instanceof JSNamespace) {
      final JSNamespace namespace = (JSNamespace)type;
      return (JSNamespace)(forcedExplicitlyDeclared ? namespace.copyWithStrict(true) : namespace);
    }
    return null;
  }

  public static boolean hasFunctionType(@NotNull JSType _type, boolean includeConstructorSignatures, @Nullable PsiElement context) {
    // findAny stops at the first function type, so the rest of the stream is not computed.
    return getFunctionType(_type, includeConstructorSignatures, context).findAny().isPresent();
  }

  @NotNull
  public static Stream<JSType> getFunctionType(@Nullable JSType _type, boolean includeConstructorSignatures, @Nullable PsiElement context) {
    // A null type gives an empty stream. Function types are computed by the type itself, with a
    // processing context cached for the given PSI context.
    if (_type == null) return Stream.empty();
    final ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(context);
    return _type.getFunctionTypes(processingContext, includeConstructorSignatures);
  }

  /**
   * @param overloadPacks list of function lists for each type, e.g. (f1: (f11 | ...) => ..., f2: (f21 | ...,) => ..): outer list has f1, f2,
   * inner list has f11, ...
   * @return combined signatures for the union function type, or null if the signatures can't be combined
   * <p>
   * Heuristic:
   * 1. can't combine signatures with generic arguments unless all of them have generic arguments
   * 2. can't combine signatures if more than one member has overloads
   * 3. parameters are combined by intersection and return types by union: (t: A, v: B) | (t: C, v: D) ==> (t: A & C, v: B & D)
   */
  @Nullable
  public static Stream<JSType> getMergedUnionSignatureType(@NotNull List<List<JSType>> overloadPacks) {
    // First pass: at most one member may have overloads, and a second overloaded member, an empty
    // member or a non-function signature gives null. With packs [[f1a, f1b], [f2]] the master list
    // is [f1a, f1b] and the result is [f1a+f2, f1b+f2].
    int indexWithOverloads = -1;
    for (int i = 0; i < overloadPacks.size(); i++) {
      List<JSType> overloadPack = overloadPacks.get(i);
      if (overloadPack.size() > 1) {
        if (indexWithOverloads != -1) {
          return null;
        }
        indexWithOverloads = i;
      }
      if (overloadPack.isEmpty() || overloadPack.stream().anyMatch(f -> !(f instanceof JSFunctionType))) {
        return null;
      }
    }
    // With no overloaded member, the first pack, which then holds one signature, seeds the
    // results.
    final List<JSType> masterList = overloadPacks.get(indexWithOverloads == -1 ? 0 : indexWithOverloads);
    List<JSType> results = new ArrayList<>(masterList);

    for (List<JSType> pack : overloadPacks) {
      if (pack == masterList) {
        continue;
      }
      // The first pass already showed that every pack other than the master list has exactly one
      // signature.
      assert pack.size() == 1;
      final JSType signature = pack.get(0);
      if (!(signature instanceof JSFunctionType)) {
        return null;
      }
      // 1.
      if (((JSFunctionType)signature).hasGenericArguments() &&
          results.stream().anyMatch(f -> !(f instanceof JSFunctionType) || !((JSFunctionType)f).hasGenericArguments())) {
        return null;
      }
      // 3. combine each collected signature with the single signature of this member
      results = ContainerUtil.map(results, sig -> combineSignaturesOfUnionMembers((JSFunctionType)sig, (JSFunctionType)signature));
    }
    return results.stream();
  }

  @NotNull
  private static JSType combineSignaturesOfUnionMembers(@NotNull JSFunctionType left, @NotNull JSFunctionType right) {
    // Aligns parameters by position over the longer list. Where the shorter list has run out, its
    // rest parameter stands in, and without one the longer side's type is used alone. With (a: A,
    // b: B) and (x: C), the result is (arg0: A & C, b: B), both required, and the two return types
    // are joined in a composite type.
    final List<JSParameterTypeDecorator> leftParameters = left.getParameters();
    final List<JSParameterTypeDecorator> rightParameters = right.getParameters();
    final JSFunctionType longest = leftParameters.size() >= rightParameters.size() ? left : right;
    final List<JSParameterTypeDecorator> longestParameters = longest == left ? leftParameters : rightParameters;
    final List<JSParameterTypeDecorator> shorterParameters = longest == right ? leftParameters : rightParameters;
    final JSFunctionType shorter = longest == left ? right : left;
    final int longestCount = longestParameters.size();
    final boolean eitherHasEffectiveRest = hasEffectiveRestParameter(left) || hasEffectiveRestParameter(right);
    // the rest element of the shorter signature is appended when the longest signature has no rest parameter
    final boolean needsExtraRestElement = eitherHasEffectiveRest && !hasEffectiveRestParameter(longest);

    final List<JSParameterTypeDecorator> params = new ArrayList<>(longestCount + (needsExtraRestElement ? 1 : 0));
    final JSTypeSource typeSource = left.getSource();
    for (int i = 0; i < longestCount; i++) {
      final JSParameterTypeDecorator longestParamType = longestParameters.get(i);
      final JSParameterTypeDecorator shorterParamType = shorterParameters.size() > i ? shorterParameters.get(i) :
                                                        (hasEffectiveRestParameter(shorter) ? shorterParameters.get(shorterParameters.size() - 1) : null);
      JSType unionParamType = shorterParamType == null ? longestParamType.getSimpleType() : JSIntersectionTypeImpl.getIntersectionType(Arrays.asList(longestParamType.getSimpleType(), shorterParamType.getSimpleType()), typeSource);

      // When the longest signature has a rest parameter, its last position is marked rest in the
      // result, taking rest to be the final parameter.
      boolean isRestParam = eitherHasEffectiveRest && !needsExtraRestElement && i == longestCount - 1;
      // A position becomes optional only when both signatures may omit it, judged by each side's
      // count of leading required parameters.
      boolean isOptional = i >= getMinArgumentCount(longest) && i >= getMinArgumentCount(shorter);
      String leftName = leftParameters.size() > i ? leftParameters.get(i).getName() : null;
      String rightName = rightParameters.size() > i ? rightParameters.get(i).getName() : null;
      // A name shared by both sides, or present on one side only, is kept; differing names become
      // argN.
      String paramName = leftName != null && (Objects.equals(leftName, rightName) || rightName == null) ? leftName :
                         (leftName == null && rightName != null ? rightName : "arg" + i);
      params.add(new JSParameterTypeDecoratorImpl(paramName, unionParamType, isOptional, isRestParam, false));
    }
    if (needsExtraRestElement) {
      // append the rest element of the shorter signature
      params.add(new JSParameterTypeDecoratorImpl(typeOrAny(shorterParameters.get(shorterParameters.size() - 1).getSimpleType(), typeSource), false, true, false));
    }
    // Generic declarations and the this type come from the left signature only; just the return
    // types of both sides are combined.
    return new TypeScriptJSFunctionTypeImpl(typeSource,
                                            left instanceof TypeScriptJSFunctionTypeImpl ? ((TypeScriptJSFunctionTypeImpl)left).getGenericDeclarations() : ContainerUtil.emptyList(),
                                            params,
                                            left.getThisType(),
                                            new JSCompositeTypeImpl(typeSource, left.getReturnType(), right.getReturnType()));
  }

  @NotNull
  private static JSType typeOrAny(@Nullable JSType unionParamType, @NotNull JSTypeSource source) {
    return unionParamType == null ? JSAnyType.get(source) : unionParamType;
  }

  private static int getMinArgumentCount(JSFunctionType type) {
    // Counts leading parameters up to the first rest or optional one, so (a, b?, c) gives 1.
    int i = 0;
    for (JSParameterTypeDecorator parameter : type.getParameters()) {
      if (parameter.isRest() || parameter.isOptional()) {
        break;
      }
      i++;
    }
    return i;
  }

  private static boolean hasEffectiveRestParameter(JSFunctionType left) {
    return left.getParameters().stream().anyMatch(p -> p.isRest());
  }

  @NotNull
  public static Stream<JSType> collectValidConstituents(final JSUnionOrIntersectionType compositeType, boolean strict) {
    // Non-strict mode drops null and undefined members, and null entries are dropped in both
    // modes.
    return compositeType.getTypes().stream()
      .filter((el) -> strict || !JSCompositeTypeBaseImpl.isNullOrUndefinedType(el))
      .filter((el) -> el != null);
  }


  @NotNull
  public static Stream<JSType> mergeWithMixins(@NotNull List<JSType> originalTypes) {
    // Splits the types into mixin constructors, other function types and non-function types,
    // keeping only the return types of the mixin constructors.
    final List<JSFunctionType> functionTypes = ContainerUtil.newSmartList();
    final List<JSType> mixinReturnTypes = ContainerUtil.newSmartList();
    final List<JSType> nonFunctionTypes = ContainerUtil.newSmartList();

    for (JSType type : originalTypes) {
      if (type instanceof JSFunctionType) {
        final JSFunctionType functionType = (JSFunctionType)type;
        if (ES6ReferenceListImpl.isMixinConstructor(functionType)) {
          //noinspection DataFlowIssue
          ContainerUtil.addIfNotNull(mixinReturnTypes, functionType.getReturnType());
        }
        else {
          functionTypes.add(functionType);
        }
      }
      else {
        nonFunctionTypes.add(type);
      }
    }

    // Without both mixins and ordinary functions nothing is merged, and the input list is streamed
    // unchanged.
    if (mixinReturnTypes.size() == 0 || functionTypes.size() == 0) {
      return originalTypes.stream();
    }

    // Each ordinary function gets as return type the intersection of all mixin returns with its
    // own return. The output lists non-functions first, then the rewritten functions, and the
    // mixin constructors themselves are left out.
    final Stream<JSType> functionWithMixin = functionTypes.stream().map(el -> {
      final JSType mixinType = JSIntersectionTypeImpl.getIntersectionType(mixinReturnTypes, el.getSource());
      final JSType newReturnType =
        JSIntersectionTypeImpl.getIntersectionType(StreamEx.of(mixinType, el.getReturnType()).nonNull().toList(), el.getSource());
      return el.copyWithReturnType(newReturnType);
    });

    return Stream.concat(nonFunctionTypes.stream(), functionWithMixin);
  }

  @NotNull
  public static Collection<TypeScriptInterface> getTypeScriptInterfaceInJavaScriptContext(@NotNull JSType type) {
    // Resolves the type's qualified name from its source element through the dialect's import
    // handler and keeps the TypeScript interfaces among the results. Without a source element or a
    // name the list is empty.
    final PsiElement sourceElement = type.getSource().getSourceElement();
    final String qName = getQualifiedNameMatchingType(type, false);

    if (sourceElement != null && qName != null) {
      final JSTypeResolveResult result =
        JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler().resolveTypeName(qName, sourceElement);

      return ContainerUtil.mapNotNull(result.getElements(), TypeScriptUtil.TYPESCRIPT_INTERFACE_FILTER);
    }
    return ContainerUtil.emptyList();
  }

  public static boolean hasAnyTypeOrNotStrictType(@NotNull JSType type) {
    // Checks the type itself first, then every expanded leaf (union members, alias targets,
    // unwrapped wrappers).
    if (type instanceof JSAnyType || !type.isSourceStrict()) {
      return true;
    }
    final Ref<Boolean> ref = Ref.create();
    processExpandedType(
      el -> {
        if (el instanceof JSAnyType || !el.isSourceStrict()) {
          ref.set(true);
          return false;
        }
        return true;
      }, type, false, true, true);
    // The Ref stays null unless a match set it, so a non-null Ref means an any or non-strict leaf
    // was found.
    return !ref.isNull();
  }

  @Nullable
  public static JSType tryGetReturnType(@NotNull final JSType functionType,
                                        @NotNull final JSApplyCallElement applyCallElement) {
    // Only the call item of the apply/call element is used to pick the signature.
    final JSCallItem callItem = applyCallElement.getCallItem();

    return getReturnType(functionType, callItem);
  }

  @Nullable
  public static JSType getReturnType(@NotNull JSType startFunction, @NotNull JSCallItem callItem) {
    // Constructor signatures take part only for new expressions. The signature chooser resolves
    // overloads against the call's arguments and applies generics before returning the chosen
    // return type.
    boolean includeConstructors = callItem.isNewExpression();

    final List<JSType> candidates =
      JSTypeUtils.getFunctionType(startFunction, includeConstructors, callItem.getPsiContext()).collect(Collectors.toList());
    final JSTypeSignatureChooser chooser = new JSTypeSignatureChooser(callItem);
    final JSType returnType = chooser.resolveOverloadsReturnTypeWithApplying(candidates);

    return returnType;
  }

    public static @Nullable JSType getNewOrReturnType(@Nullable JSType rawType, boolean includeConstructors) {
    // For function types, the construct type is preferred when includeConstructors is set and it
    // exists, otherwise the return type is used. Any other input, including null, is returned as
    // it is.
    if (rawType instanceof JSFunctionType) {
      JSFunctionType functionType = (JSFunctionType)rawType;
      if (includeConstructors) {
        JSType type = functionType.getNewType();
        if (type != null) return type;
      }
      return functionType.getReturnType();
    }
    return rawType;
  }

  public static boolean hasTypeArguments(@NotNull JSCallItem callItem) {
    // True only for TypeScript new expressions with at least one explicit type argument, such as
    // new Foo<string>().
    if (!(callItem instanceof TypeScriptNewExpression)) return false;
    final TypeScriptNewExpression newExpression = (TypeScriptNewExpression)callItem;
    final TypeScriptTypeArgumentList arguments = newExpression.getTypeArgumentList();
    return arguments != null && arguments.getTypeArguments().length > 0;
  }

  @NotNull
  public static List<JSType> chooseOverloadFunctionTypes(@NotNull List<? extends JSType> candidates,
                                                         @NotNull JSCallItem callItem,
                                                         boolean applyGenerics) {
    // Overload choice and optional generic application are both done by the signature chooser for
    // this call.
    return new JSTypeSignatureChooser(callItem).resolveOverloadsWithApplying(candidates, applyGenerics);
  }
  public static JSType applyJSGenericsForType(@NotNull List<JSType> generics,
                                              @NotNull final JSType type,
                                              @NotNull PsiFile scope,
                                              @Nullable JSType resultType) {

    // Generic parameter names for a named type come from the generics index. Only when their count
    // equals the supplied arguments are they paired by position, so [K, V] with [string, number]
    // maps K to string and V to number; otherwise resultType is returned untouched.
    List<String> genericParameters =
      type instanceof JSNamedType ? JSGenericsIndex.findGenericParameters(type.getResolvedTypeText(), scope) : null;
    if (genericParameters != null && genericParameters.size() == generics.size()) {
      final JSTypeSubstitutor map = new JSTypeSubstitutor(ContainerUtil.newHashMap(genericParameters, generics));
      resultType = applyGenericArguments(resultType, map);
    }
    return resultType;
  }

  @Nullable
  @Contract("!null -> !null")
  public static JSType getValuableType(@Nullable JSType type) {
    // Decorations are removed by default.
    return getValuableType(type, true);
  }

  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType getValuableType(@Nullable JSType type, boolean expandDecorators) {
    if (type == null) {
      return null;
    }
    // Substitution runs before unwrapping, so a decoration produced by substitution is also
    // removed; only one decoration layer is ever stripped.
    JSType expanded = type.substitute();
    return expandDecorators ? unwrapDecorations(expanded) : expanded;
  }

  /**
   * @return the type without its decoration
   */
  @Nullable
  @Contract("!null -> !null")
  public static JSType unwrapDecorations(@Nullable JSType type) {
    // Only a JSDecoratedTypeImpl is unwrapped, and any other type passes through.
    if (type instanceof JSDecoratedTypeImpl) {
      return ((JSDecoratedTypeImpl)type).getType();
    }
    return type;
  }

  /**
   * Returns the valuable type, additionally substituted for TypeScript sources
   */
  @Deprecated
  @Contract("!null -> !null")
  public static JSType resolveType(@Nullable JSType type) {
    type = getValuableType(type);
    // getValuableType has already substituted once; TypeScript sources get a second substitute
    // pass on top.
    if (type != null && type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) {
      return type.substitute();
    }
    return type;
  }

  /**
   * @return true if the argument types are assignable to the parameters
   */
  public static boolean areArgumentsAssignable(
    @NotNull List<JSParameterTypeDecorator> parameters,
    @Nullable List<JSParameterTypeDecorator> arguments,
    @Nullable ProcessingContext processingContext,
    boolean functionAssignment,
    boolean jsDocFunctionAssignment,
    boolean typescript
  ) {
    // A null argument list matches only an empty parameter list.
    if (arguments == null) return parameters.isEmpty();
    // A trailing spread of a tuple is first expanded into separate arguments, so the loop below
    // compares element by element.
    arguments = spreadArguments(arguments);

    // For TypeScript calls the argument count must lie within the signature's minimum and maximum
    // before any type is compared; (a, b?) rejects zero or three arguments.
    if (typescript && !functionAssignment) {
      int min = TypeScriptSignatureChooser.getMinArgumentCount(parameters);
      int max = TypeScriptSignatureChooser.getMaxArgumentCount(parameters);
      int argumentSize = arguments.size();
      if (min > argumentSize || argumentSize > max) {
        return false;
      }
    }

    Iterator<JSParameterTypeDecorator> paramIterator = parameters.iterator();
    Iterator<JSParameterTypeDecorator> argIterator = arguments.iterator();
    // A null Ref means no rest item has been seen yet. The Ref itself lets a rest item whose type
    // is null still be recorded.
    Ref<JSType> paramRestType = null;
    Ref<JSType> argRestType = null;
    boolean remainingArgumentsAreOptional = false;
    boolean remainingParametersAreOptional = false;
    int paramIndex = -1;
    int argIndex = -1;
    while (true) {
      // Both lists exhausted. Plain JavaScript function assignment fails when the parameters had
      // no optional or rest tail but the arguments ended optional, or in JSDoc mode with a rest
      // argument; every other case succeeds.
      if (!paramIterator.hasNext() && !argIterator.hasNext()) {
        if (!typescript && functionAssignment) {
          if (!remainingParametersAreOptional && paramRestType == null) {
            if (remainingArgumentsAreOptional || (jsDocFunctionAssignment && argRestType != null)) {
              return false;
            }
          }
        }
        return true;
      }

      boolean hasParameter = true;
      JSParameterTypeDecorator parameterTypeDecorator = null;
      JSType parameter;
      if (paramIterator.hasNext()) {
        parameterTypeDecorator = paramIterator.next();
        paramIndex++;
        parameter = parameterTypeDecorator.getSimpleType();
      }
      else if (paramRestType != null) {
        // Once the parameters are exhausted, a remembered rest parameter keeps supplying its type
        // for further arguments.
        parameter = paramRestType.get();
      }
      else {
        hasParameter = false;
        parameter = null;
      }

      boolean isParameterRest = parameterTypeDecorator != null && parameterTypeDecorator.isRest();
      if (isParameterRest) {
        // A rest parameter also makes all later positions optional for the end-of-list checks.
        paramRestType = Ref.create(parameter);
        remainingParametersAreOptional = true;
      }
      if (parameterTypeDecorator != null && parameterTypeDecorator.isOptional()) {
        remainingParametersAreOptional = true;
      }

      boolean hasArgument = true;
      JSParameterTypeDecorator argumentTypeDecorator = null;
      JSType argument;
      if (argIterator.hasNext()) {
        argumentTypeDecorator = argIterator.next();
        // getArgumentType may relax a destructuring record or unwrap a spread argument when the
        // parameter is rest.
        argument = getArgumentType(argumentTypeDecorator, isParameterRest);
        argIndex++;
      }
      else if (argRestType != null) {
        // A remembered rest argument keeps supplying its type once the argument list is exhausted.
        argument = argRestType.get();
      }
      else {
        hasArgument = false;
        argument = null;
      }
      if (argumentTypeDecorator != null && argumentTypeDecorator.isRest()) {
        argRestType = Ref.create(argument);
        remainingArgumentsAreOptional = true;
      }
      if (argumentTypeDecorator != null && argumentTypeDecorator.isOptional()) {
        remainingArgumentsAreOptional = true;
      }
      if (!hasParameter) {
        // More arguments than parameters: accepted for JavaScript function assignment or when the
        // argument tail was optional or rest.
        return functionAssignment && !typescript || remainingArgumentsAreOptional;
      }
      if (!hasArgument) {
        // More parameters than arguments: accepted when the remaining parameters are optional, or
        // for TypeScript function assignment.
        return remainingParametersAreOptional || functionAssignment && typescript;
      }

      // Rest types are converted to their iterable form, so a rest of T becomes T[] and a
      // JSRestTypeImpl yields its iterable type.
      JSType parameterRestTuple = getRawRestParameterType(paramRestType);
      JSType restTuple = getRawRestParameterType(argRestType);
      JSTupleType argRestTuple = restTuple instanceof JSTupleType ? ((JSTupleType)restTuple) : null;
      if (parameterRestTuple instanceof JSTupleType) {
        // The offset into the parameter rest tuple is arguments consumed minus parameters
        // consumed. For (a, ...rest: [X, Y]) called with (p, q, r), q is checked at offset 0
        // against X and r at offset 1 against Y.
        int tupleOffset = argIndex - paramIndex;
        if (checkTuple(processingContext, argRestTuple, ((JSTupleType)parameterRestTuple), argument, tupleOffset)) {
          continue;
        }
      }
      // The offset is reversed here: parameters consumed minus arguments consumed. For arguments
      // (x, ...[A, B]) against (p, q, r), q gets offset 0 (A) and r gets offset 1 (B).
      if (matchRestTuples(processingContext, argIterator, argRestTuple, parameterRestTuple, -argIndex + paramIndex, parameterTypeDecorator,
                          parameter,
                          argumentTypeDecorator, argument)) {
        continue;
      }


      // functionAssignment also accepts assignability in the opposite direction
      if (!isAssignableType(parameter, argument, processingContext) &&
          (!functionAssignment || jsDocFunctionAssignment || !isAssignableType(argument, parameter, processingContext))) {
        return false;
      }
    }
  }

  @Nullable
  private static JSType getRawRestParameterType(@Nullable Ref<JSType> paramRestType) {
    // A missing Ref or a null rest type gives null, which callers treat as no rest tuple.
    final JSType type = paramRestType == null ? null : paramRestType.get();
    if (type == null) return null;
    if (type instanceof JSRestTypeImpl) {
      return ((JSRestTypeImpl)type).getIterableType();
    }
    return new JSArrayTypeImpl(type, type.getSource());
  }

  @Nullable
  private static JSType getArgumentType(@NotNull JSParameterTypeDecorator argumentTypeDecorator, boolean isParameterRest) {
    // A destructuring-object argument is rebuilt property by property, keeping name, type and
    // member source but with both boolean flags set to true.
    JSType argument = argumentTypeDecorator.getSimpleType();
    if (argument instanceof JSSimpleRecordTypeImpl && argument.getSourceElement() instanceof JSDestructuringObject) {
      Collection<JSRecordType.PropertySignature> properties = ((JSSimpleRecordTypeImpl)argument).getProperties();
      StreamEx<JSRecordType.TypeMember> newProperties = StreamEx.of(properties).map(el ->
                              new JSRecordTypeImpl.PropertySignatureImpl(
                                el.getMemberName(),
                                el.getJSType(),
                                true,
                                true,
                                el.getMemberSource()
                              )
      );
      return new JSSimpleRecordTypeImpl(argument.getSource(), newProperties.toList());
    }
    if (argument instanceof JSSpreadType && isParameterRest) {
      // a rest parameter is matched against the component type of a spread argument
      argument = ((JSSpreadType)argument).getComponentType();
    }
    return argument;
  }

  private static boolean checkTuple(@Nullable ProcessingContext processingContext, @Nullable JSTupleType argRestType,
                                    @NotNull JSTupleType parameter, @Nullable JSType argument, int tupleOffset) {
    // First the single argument, with a spread unwrapped, is compared against the parameter tuple
    // element at tupleOffset.
    if (parameter.hasTypeByIndex(tupleOffset) &&
        isAssignableType(parameter.getTypeByIndex(tupleOffset),
                         argument instanceof JSSpreadType ? ((JSSpreadType)argument).getComponentType() : argument, processingContext)) {
      return true;
    }
    // Failing that, every element of the argument rest tuple must fit the parameter tuple from
    // tupleOffset onwards. With parameter [A, B, C], offset 1 and argument tuple [B', C'], B' is
    // checked against B and C' against C, and running past the parameter tuple fails.
    if (argRestType != null) {
      int offset = -1;
      boolean fail = false;
      for (JSType type : argRestType.getTypes()) {
        offset++;
        if (type instanceof JSSpreadType) {
          type = ((JSSpreadType)type).getComponentType();
        }
        if (!parameter.hasTypeByIndex(tupleOffset + offset) ||
            !isAssignableType(parameter.getTypeByIndex(tupleOffset + offset), type, processingContext)) {
          fail = true;
          break;
        }
      }
      if (!fail) {
        return true;
      }
    }
    return false;
  }

  /**
   * Handles rest tuples on either side. A non-rest parameter is matched against the argument rest
   * tuple element at tupleOffset. A rest parameter of a non-generic type goes through checkTuple.
   * A rest parameter typed by a generic parameter is compared against a tuple built from the
   * current and all remaining arguments.
   */
  private static boolean matchRestTuples(@Nullable ProcessingContext processingContext,
                                         @NotNull Iterator<? extends JSParameterTypeDecorator> argIterator,
                                         JSTupleType argRestTuple,
                                         @Nullable JSType paramRestType,
                                         int tupleOffset,
                                         @Nullable JSParameterTypeDecorator parameterTypeDecorator,
                                         @Nullable JSType parameter,
                                         @Nullable JSParameterTypeDecorator argumentTypeDecorator,
                                         @Nullable JSType argument) {
    if (parameterTypeDecorator == null) return false;

    if (!parameterTypeDecorator.isRest()) {
      if (argRestTuple == null || !argRestTuple.hasTypeByIndex(tupleOffset)) {
        return false;
      }
      // Without an argument rest tuple, or outside its length, false hands the position back to
      // the plain assignability check in the caller.
      return isAssignableType(parameter, argRestTuple.getTypeByIndex(tupleOffset), processingContext);
    }
    if (!(paramRestType instanceof JSGenericParameterImpl)) {
      if (argRestTuple == null || paramRestType == null) {
        return false;
      }
      // Here the argument rest tuple fills checkTuple's target-tuple role and the parameter rest
      // type is the candidate.
      return checkTuple(processingContext, paramRestType instanceof JSTupleType ? ((JSTupleType)paramRestType) : null, argRestTuple,
                        paramRestType, tupleOffset);
    }
    JSType constraintType = ((JSGenericParameterImpl)paramRestType).getConstraintType();
    // A generic rest parameter is considered only when it is conditional or constrained to an
    // iterable collection.
    if (!(paramRestType instanceof TypeScriptConditionalTypeGenericParameterImpl) &&
        (constraintType == null || !isIterableCollectionType(constraintType))) {
      return false;
    }
    List<JSType> argumentTypes = new ArrayList<>();
    if (argRestTuple != null) {
      if (argRestTuple.hasTypeByIndex(tupleOffset)) {
        argumentTypes.add(argRestTuple.getTypeByIndex(tupleOffset));
      }
    }
    else {
      argumentTypes.add(argument);
    }
    JSTypeSource source = argument != null ? argument.getSource() : paramRestType.getSource();
    if (argumentTypeDecorator != null && argumentTypeDecorator.isRest() &&
        argumentTypes.size() == 1) {
      // A single rest argument is checked as an array of its widened element type, so a literal
      // element such as "a" is compared as string.
      return isAssignableType(paramRestType, new JSArrayTypeImpl(widenLiteralTypes(argumentTypes.get(0)), source), processingContext);
    }

    // firstOptional is where optional tuple elements start, with -1 for none. An optional current
    // argument sets 0; otherwise the loop counter of the first optional remaining argument is
    // used.
    int firstOptional = argumentTypeDecorator != null && argumentTypeDecorator.isOptional() ? 0 : -1;
    // This loop drains the caller's argument iterator, so after a match the caller's next round
    // sees no more arguments.
    for (int i = 0; argIterator.hasNext(); i++) {
      JSParameterTypeDecorator nextDecorator = argIterator.next();
      if (nextDecorator == null) {
        continue;
      }
      if (firstOptional == -1 && nextDecorator.isOptional()) {
        firstOptional = i;
      }
      JSType type = nextDecorator.getInferredType();
      // Remaining rest arguments enter the tuple as spread elements, using their inferred types.
      argumentTypes.add(type != null && nextDecorator.isRest() ? new JSSpreadTypeImpl(type.getSource(), type) : type);
    }

    return isAssignableType(paramRestType,
                            JSTupleTypeImpl.createTupleType(source, argumentTypes, true, firstOptional, false),
                            processingContext);
  }

  @NotNull
  private static List<JSParameterTypeDecorator> spreadArguments(@NotNull List<JSParameterTypeDecorator> arguments) {
    JSParameterTypeDecorator lastItem = ContainerUtil.getLastItem(arguments);
    if (lastItem == null) return arguments;
    JSType type = lastItem.getSimpleType();
    if (!(type instanceof JSSpreadType)) return arguments;
    JSType innerType = ((JSSpreadType)type).getInnerType();
    if (!(innerType instanceof JSTupleType)) return arguments;
    List<JSParameterTypeDecorator> newArguments = new ArrayList<>(arguments.size());
    newArguments.addAll(arguments);
    newArguments.remove(newArguments.size() - 1);
    int maxLength = ((JSTupleType)innerType).getMaxLength();
    // Fixed-length tuples add maxLength arguments, optional from the tuple's optional start, so
    // f(a, ...[X, Y?]) becomes (a, X, Y optional).
    if (maxLength != Integer.MAX_VALUE) {
      for (int i = 0; i < maxLength; i++) {
        newArguments.add(new JSParameterTypeDecoratorImpl(((JSTupleType)innerType).getTypeByIndex(i),
                                                          i >= ((JSTupleType)innerType).getOptionalStart(),
                                                          false,
                                                          false));
      }
    }
    else {
      // Open-ended tuples add one argument per element, with spreads unwrapped and the last marked
      // rest.
      List<JSType> types = ((JSTupleType)innerType).getTypes();
      for (int i = 0; i < types.size(); i++) {
        JSType jsType = types.get(i);
        newArguments.add(new JSParameterTypeDecoratorImpl(jsType instanceof JSSpreadType ? ((JSSpreadType)jsType).getComponentType() : jsType,
                                                          false,
                                                          i == types.size() - 1,
                                                          false));
      }
    }
    return newArguments;
  }

  public static JSType applyGenericArguments(@Nullable JSType _type,
                                             @Nullable JSTypeSubstitutor rawArguments,
                                             boolean call,
                                             @Nullable JSGenericTypesEvaluator.GenericErrorReporter report) {
    // Delegates with expansion enabled.
    return applyGenericArguments(_type, rawArguments, call, report, true);
  }

  /**
   * @param rawArguments    type arguments to substitute
   * @param report          to validate correctness of applied generic constraints
   */
  @Contract("!null,_,_,_,_->!null")
  public static JSType applyGenericArguments(@Nullable JSType _type,
                                             @Nullable final JSTypeSubstitutor rawArguments,
                                             boolean call,
                                             @Nullable JSGenericTypesEvaluator.GenericErrorReporter report,
                                             boolean expand) {
    // A null type, or a null or empty substitutor, returns the input object itself.
    if (_type == null || rawArguments == null || rawArguments.isEmpty()) return _type;
    PsiElement element = _type.getSource().getSourceElement();
    // The call flag is stored in the processing context used by the equivalence and assignability
    // checks below.
    ProcessingContext context = JSTypeComparingContextService.setCallEnvironment(
      JSTypeComparingContextService.getProcessingContextWithCache(element),
      call
    );
    final JSTypeSubstitutor typeArguments = rawArguments;
    return _type.transformTypeHierarchy(new JSRecursiveExpandTransformer(true) {
      @Override
      @NotNull
      protected JSType expand(@NotNull JSType type) {
        // Walks enclosing functions outward from the type's source element. If any declares a type
        // parameter whose id is in the substitutor, the code-based type is substituted at once so
        // its result can be rewritten by processExpanded.
        if (!(type instanceof JSCodeBasedType)) return type;
        PsiElement sourceElement = type.getSourceElement();
        for (JSFunction parent = PsiTreeUtil.getContextOfType(sourceElement, JSFunction.class, false);
             parent != null;
             parent = PsiTreeUtil.getContextOfType(parent, JSFunction.class)) {
          if (parent instanceof TypeScriptTypeParameterListOwner) {
            final TypeScriptTypeParameter[] parameters = ((TypeScriptTypeParameterListOwner)parent).getTypeParameters();
            // enclosing function declares one of the substituted generics
            if (parameters.length > 0 &&
                StreamEx.of(parameters).map(el -> el.getGenericId()).anyMatch(typeArguments::containsId)) {
              return type.substitute();
            }
          }
        }
        return type;
      }

      @Override
      @NotNull
      protected JSType processExpanded(@NotNull final JSType type) {
        if (type instanceof JSGenericTypeImpl) {
          // When some substitution value has the same resolved id as this generic, the
          // self-no-transformation marker is returned; otherwise the type is returned for normal
          // processing.
          boolean applyForArguments = shouldApplyForArguments(type);
          // avoid duplicate wrapping of the same type
          return applyForArguments ? type : JSTypeBaseImpl.getSelfNoTransformationType();
        }
        if (type instanceof JSTypeWithOuterGenerics) {
          // A wrapper around a local type gets the new arguments merged in, and an equivalent
          // result is reported as unchanged.
          JSTypeWithOuterGenerics remappedType =
            concatGenericsToJSGenericTypeIfNestedLocal((JSTypeWithOuterGenerics)type, typeArguments);
          if (remappedType != null) {
            return remappedType.isEquivalentTo(type, context, false) ? JSTypeBaseImpl.getSelfNoTransformationType() : remappedType;
          }
        }
        if (type instanceof TypeScriptGenericThisTypeImpl &&
            typeArguments.containsId(((TypeScriptGenericThisTypeImpl)type).getGenericId())) {
          JSType substitutionType = typeArguments.get(((TypeScriptGenericThisTypeImpl)type).getGenericId());
          // avoid recursive substitution
          boolean useSelf = substitutionType == null || (substitutionType instanceof TypeScriptGenericThisTypeImpl &&
                                                         type.getResolvedTypeId()
                                                           .equals(substitutionType.getResolvedTypeId()));
          return useSelf ? JSTypeBaseImpl.getSelfNoTransformationType() : substitutionType;
        }
        final boolean isTypeImpl = type instanceof JSTypeImpl;
        if (isTypeImpl || type instanceof JSGenericParameterImpl) {
          // Lookup key: a JavaScript named type uses its text as a string generic id, while
          // TypeScript named types are not looked up. A generic parameter uses its own id, so a
          // JSDoc type T with substitutor {T: string} gives string.
          JSType jsType = isTypeImpl && type.isTypeScript() ? null
                          : rawArguments
                            .get(isTypeImpl
                                 ? new JSTypeSubstitutor.StringGenericId(type.getTypeText())
                                 : ((JSGenericParameterImpl)type).getGenericId());
          if (jsType != null) {
            if (isTypeImpl && jsType.isTypeScript()) {
              // a named type is not replaced by a TypeScript substitution
              return type;
            }
            if (type instanceof JSGenericParameterImpl) {
              JSType afterProcess = processGenericParameter((JSGenericParameterImpl)type, jsType);
              return afterProcess == type ? JSTypeBaseImpl.getSelfNoTransformationType() : afterProcess;
            }
            return jsType == type ? JSTypeBaseImpl.getSelfNoTransformationType() : jsType;
          }
          // No substitution found: a local resolvable type is wrapped with the outer arguments, so
          // they stay attached for later resolution.
          if (type instanceof JSResolvableType) {
            // nested type in local context
            JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();

            if (resolvedType.isLocal()) {
              return new JSTypeWithOuterGenerics(type, typeArguments);
            }
          }
        }
        return type;
      }

      @NotNull
      private JSType processGenericParameter(@NotNull JSGenericParameterImpl currentType, @NotNull JSType replacement) {
        // With a reporter and a constraint, the constraint is rewritten by this same transformer
        // and checked against the replacement. On mismatch the error key is reported unless the
        // parameter sits in an optional property signature, and the rewritten constraint is
        // returned instead of the replacement.
        final JSType oldConstraint = currentType.getConstraintType();
        if (report != null && oldConstraint != null) {
          final JSType newConstraint = applyCompositeMapping(oldConstraint, this);
          if (!newConstraint.isDirectlyAssignableType(replacement, context)) {
            final PsiElement sourceElement = currentType.getSource().getSourceElement();
            final TypeScriptPropertySignature propertySignature =
              PsiTreeUtil.getContextOfType(sourceElement, TypeScriptPropertySignature.class);
            // we shouldn't check assignment for `T | undefined` type
            if (propertySignature == null || !propertySignature.isOptional()) {
              report.error("typescript.validation.cannot.find.best.common.type");
            }
            return newConstraint;
          }
        }
        // A different generic parameter object with the same resolved id resolves to the current
        // parameter.
        return replacement instanceof JSGenericParameterImpl && replacement != currentType
               && replacement.getResolvedTypeId().equals(currentType.getResolvedTypeId()) ? currentType : replacement;
      }

      public boolean shouldApplyForArguments(final @NotNull JSType type) {
        // True when no substitution value shares this type's resolved id; null substitution values
        // are ignored.
        final JSResolvedTypeId ownId = type.getResolvedTypeId();
        return typeArguments.types().stream().noneMatch(
          (subst) -> subst != null && Objects.equals(ownId, subst.getResolvedTypeId()));
      }
    });
  }

  @Nullable
  private static JSTypeWithOuterGenerics concatGenericsToJSGenericTypeIfNestedLocal(
    @NotNull JSTypeWithOuterGenerics genericType, @NotNull JSTypeSubstitutor typeArguments
  ) {
    // For a local inner type not itself named among the substitutor's JavaScript generics, a
    // wrapper carrying the new arguments combined with its existing outer arguments is returned.
    // When combine hands back the existing outer substitutor object, the original wrapper is kept;
    // every other case also returns the original wrapper.
    final JSType innerType = genericType.getType();
    if (innerType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)innerType).resolveType();

      if (resolvedType.isLocal()) {
        JSType jsType = typeArguments.getForJSGenerics(innerType.getTypeText());
        if (jsType == null) {
          JSTypeSubstitutor newOuterArguments = typeArguments;
          JSTypeSubstitutor outerArguments = genericType.getOuterArguments();
          if (!outerArguments.isEmpty()) {
            newOuterArguments = JSTypeSubstitutor.combine(newOuterArguments, outerArguments);
            if (newOuterArguments == outerArguments) {
              return genericType;
            }
          }
          return new JSTypeWithOuterGenerics(innerType, newOuterArguments);
        }
      }
    }
    return genericType;
  }

  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType applyGenericArguments(@Nullable JSType _type, @Nullable final JSTypeSubstitutor typeArguments) {
    // Not treated as a call, and no constraint reporting.
    return JSTypeUtils.applyGenericArguments(_type, typeArguments, false, null);
  }

  /**
   * Replaces named types whose names are in genericParameters with generic parameters.
   */
  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType addJSGenericParameters(@Nullable JSType _type,
                                              @NotNull final Set<String> genericParameters) {
    // With {T}, a JavaScript named type T becomes the generic parameter T. A name in static
    // context is additionally wrapped in JSApplyTypeofType.
    if (_type == null || genericParameters.isEmpty()) return _type;
    return applyCompositeMapping(_type, type -> {
      if (type instanceof JSTypeImpl && genericParameters.contains(type.getTypeText())) {
        JSType result = new JSGenericParameterImpl(type.getTypeText(), type.getSource());
        if (((JSTypeImpl)type).getJSContext() == JSContext.STATIC) {
          result = new JSApplyTypeofType(result, result.getSource());
        }
        return result;
      }
      return type;
    });
  }

  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType applyCompositeMapping(@Nullable JSType type, @NotNull Function<JSType, JSType> f) {
    // Null passes through; otherwise f is applied across the type hierarchy.
    return transformTypeHierarchySafe(type, f);
  }

  /**
   * @return true if type contains generic parameter that is not declared by an enclosing generic type
   */
  public static boolean hasForeignGenericParameter(@Nullable JSType startType) {
    if (startType == null) return false;
    // A bare generic parameter counts as foreign at once; otherwise the search starts with an
    // empty set of ignored ids.
    if (startType instanceof JSGenericParameterImpl) return true;
    Set<JSTypeSubstitutor.JSTypeGenericId> genericIds = new HashSet<>();
    return hasForeignGenericParameter(startType, genericIds);
  }

  public static boolean hasForeignGenericParameter(@NotNull JSType startType,
                                                   @NotNull final Set<JSTypeSubstitutor.JSTypeGenericId> ignoredGenericIds) {
    final Ref<Boolean> result = Ref.create();

    // Ids declared by a type with generic parameters are ignored while its children are visited
    // and removed afterwards, so a T declared by an enclosing type is not foreign inside it while
    // an unrelated U is. The caller's set is mutated during the walk.
    final JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor(false) {
      @Override
      public void visitJSType(@NotNull JSType currentType) {
        // Once a foreign parameter is found, remaining nodes return at once.
        if (!result.isNull()) return;
        if (currentType instanceof JSGenericParameterImpl &&
            !ignoredGenericIds.contains(((JSGenericParameterImpl)currentType).getGenericId())) {
          result.set(true);
          return;
        }

        Collection<JSTypeSubstitutor.JSTypeGenericId> newIgnoredIds = currentType instanceof JSTypeWithGenericParameters
                                                                      ? ((JSTypeWithGenericParameters)currentType).getGenericIds()
                                                                      : Collections.emptySet();

        final boolean hasNewIgnored = !newIgnoredIds.isEmpty();
        if (hasNewIgnored) {
          ignoredGenericIds.addAll(newIgnoredIds);
        }
        super.visitJSType(currentType);
        if (hasNewIgnored) {
          ignoredGenericIds.removeAll(newIgnoredIds);
        }
      }

    };
    visitor.visitJSType(startType);
    return !result.isNull();
  }

  public static boolean hasTypes(@Nullable JSType type, @NotNull Class<?>... typeClasses) {
    return hasTypes(type, false, typeClasses);
  }

  public static boolean hasTypes(@Nullable JSType type, boolean expandTypeOfType, @NotNull Class<?>... typeClasses) {
    // True when the type or any nested type is an instance of one of the given classes.
    return hasTypes(type, expandTypeOfType, t -> {
      for (Class<?> typeClass : typeClasses) {
        if (typeClass.isInstance(t)) {
          return true;
        }
      }
      return false;
    });
  }

  public static boolean hasTypes(@Nullable JSType type, boolean expandTypeOfType, @NotNull Condition<? super JSType> condition) {
    if (type == null) {
      return false;
    }
    // The root is tested before its children.
    if (condition.value(type)) {
      return true;
    }
    Ref<Boolean> result = Ref.create();
    type.acceptChildren(new JSRecursiveTypeVisitor(expandTypeOfType) {
      @Override
      public void visitJSType(@NotNull JSType typeToVisit) {
        if (!result.isNull()) {
          return;
        }
        if (condition.value(typeToVisit)) {
          result.set(true);
          return;
        }
        // With expandTypeOfType, a code-based type is substituted and the substitution is visited
        // instead of the original's children.
        if (expandTypeOfType && typeToVisit instanceof JSCodeBasedType) {
          typeToVisit.substitute().accept(this);
        }
        else {
          super.visitJSType(typeToVisit);
        }
      }
    });
    return !result.isNull();
  }

  /**
   * Applies strict recursively including type arguments.
   */
  @Contract("!null, _ -> !null")
  public static JSType copyWithStrictRecursive(@Nullable JSType type, boolean strict) {
    if (type == null) return null;
    // A node whose strictness differs is copied with the new flag, and the copy is transformed
    // again by this same transformer so its nested types are converted as well. Nodes already at
    // the target strictness are kept.
    return type.transformTypeHierarchy(new JSCacheableTypeTransformerBase() {
      @Override
      @NotNull
      public JSType fun(@NotNull JSType type) {
        if (type.getSource().isStrict() == strict) return type;
        JSType newType = copyWithStrict(type, strict);
        if (newType != type) {
          return newType.transformTypeHierarchy(this);
        }
        return type;
      }
    });
  }

  @Contract("!null, _ -> !null")
  public static JSType copyWithStrict(@Nullable JSType type, boolean strict) {
    // Shallow: only the top type gets the new strictness flag.
    if (type == null) return null;
    return type.copyWithStrict(strict);
  }

  @Contract("!null, _ -> !null")
  @Nullable
  public static JSType copyWithLanguageOfContext(@Nullable JSType jsType, @NotNull PsiElement context) {
    // The language is taken from the context element and applied to the whole type tree.
    return copyWithLanguageRecursive(jsType, JSTypeSourceFactory.getSourceLanguage(context));
  }

  @Contract("!null, _ -> !null")
  @Nullable
  public static JSType copyWithLanguageRecursive(@Nullable JSType jsType, @NotNull final JSTypeSource.SourceLanguage language) {
    return JSTypeBaseImpl.copyWithLanguageRecursive(jsType, language);
  }

  /**
   * @param newOption will be added in the list of result.
   */
  @NotNull
  public static List<JSType> addPossibleOption(@NotNull final Collection<? extends JSType> types,
                                               @NotNull JSType newOption) {
    // Returns only the entries to add, not a merged list. A non-strict union option is split into
    // members, and members equivalent to an existing type are skipped.
    boolean hasAnyType = false;
    int typesCount = 0;
    for (JSType addedType : types) {
      typesCount++;
      if (addedType instanceof JSAnyType) hasAnyType = true;
    }

    JSTypeSource optionSource = newOption.getSource();
    List<JSType> typesToAdd = newOption instanceof JSUnionType && !optionSource.isStrict()
                              ? ((JSUnionType)newOption).getTypes()
                              : Collections.singletonList(newOption);

    final List<JSType> result = new SmartList<>();

    // With an empty collection, all members are returned without the duplicate or size checks.
    if (types.isEmpty()) {
      result.addAll(typesToAdd);
      return result;
    }

    for (JSType typeToAdd : typesToAdd) {
      boolean alreadyPresent = false;

      for (JSType addedType : types) {
        if (typeToAdd.isEquivalentTo(addedType, null, false)) {
          alreadyPresent = true;
          break;
        }
      }

      if (!alreadyPresent) {
        // For non-TypeScript options once more than five types exist, a non-strict any replaces
        // each new member unless the collection already holds an any; six existing JavaScript
        // types plus number give [any].
        if (!newOption.isTypeScript() && typesCount > 5) {
          if (!hasAnyType) {
            result.add(JSAnyType.getWithLanguage(optionSource.getLanguage(), false));
            typesCount++;
          }
        }
        else {
          result.add(typeToAdd);
          typesCount++;
        }
      }
    }
    return result;
  }

  public static boolean processExpandedType(JSTypeProcessor processor,
                                            JSType type,
                                            @NotNull JSEvaluateContext context,
                                            final PsiElement source) {
    // The processor sees first-level expansion results only (no recursion), with complete
    // substitution. A type that expands to nothing different is not passed to it at all, since
    // final types are not reported in this mode.
    return processExpandedType(t -> {
      processor.process(t, context, source);
      return true;
    }, type, true, false, false);
  }

  /**
   * Removes type duplicates
   */
  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor, @Nullable JSType type) {
    // Recursive expansion without complete substitution, reporting only the leaves reached through
    // unions, aliases and wrappers.
    return processExpandedType(processor, type, false, true, true);
  }

  public static boolean processExpandedType(@NotNull final Processor<? super JSType> processor,
                                            @Nullable JSType type,
                                            boolean completeSubstitute,
                                            boolean recurse,
                                            boolean processOnlyFinalType
  ) {
    return processExpandedType(processor, type, completeSubstitute, recurse, processOnlyFinalType, null);
  }

  private static Set<JSResolvedTypeId> getOrCreateProcessingSet(@NotNull final JSType type,
                                                                @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    // Creates the visited set on first need, seeded with the starting type's id, so an expansion
    // leading back to that type is not walked again.
    if (processedTypeIds != null) return processedTypeIds;
    Set<JSResolvedTypeId> set = new HashSet<>();
    set.add(type.getResolvedTypeId());
    return set;
  }

  /**
   * Returns true when the type was handled as a leaf, or when a typedef was expanded without
   * recursion. Returns false for composites, changed wrappers and already visited types. The
   * processor's return value is ignored, so a processor returning false does not stop the walk.
   */
  public static boolean processExpandedType(@NotNull final Processor<? super JSType> processor,
                                            @Nullable JSType type,
                                            boolean completeSubstitute,
                                            boolean recurse,
                                            boolean processOnlyFinalType,
                                            @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    // The revisit check applies only once a set exists; the first call with a null set does not
    // record the type.
    if (type != null && processedTypeIds != null && !processedTypeIds.add(type.getResolvedTypeId())) return false;


    if (type instanceof JSUnionOrIntersectionType) {
      boolean isStrictTypeScript = JSTypeCastUtil.isStrictTypeScriptUnionType(((JSUnionOrIntersectionType)type));

      // A strict TypeScript union under complete substitution is reported once as its
      // substitution, or as its record view when substitution returns the same object, instead of
      // member by member.
      if (isStrictTypeScript && completeSubstitute) {
        JSType resolveUnionType = type.substitute();
        if (resolveUnionType == type) resolveUnionType = type.asRecordType();

        processor.process(resolveUnionType);
      }
      else {
        processedTypeIds = getOrCreateProcessingSet(type, processedTypeIds);
        List<JSType> types = ((JSUnionOrIntersectionType)type).getTypes();
        // Intersections built from object literals are visited in reverse member order.
        if (type instanceof JSIntersectionType && type.getSourceElement() instanceof JSObjectLiteralExpression) {
          types = ContainerUtil.reverse(types);
        }

        for (JSType jsType : types) {
          if (!processOnlyFinalType) {
            processor.process(jsType);
          }
          if (recurse) processExpandedType(processor, jsType, completeSubstitute, true, processOnlyFinalType, processedTypeIds);
        }
      }
      return false;
    }
    else if (type instanceof JSTypeImpl) {
      //unwrap typedef only in strict code, aliases always
      JSTypeSource typeSource = type.getSource();
      JSType typedefValue;
      // A typedef is followed only in strict code and when the name resolves to no class;
      // otherwise any resolved alias target is followed.
      if ((typeSource.isStrict() && type.resolveClass() == null && (typedefValue = ((JSTypeImpl)type).getJSTypedef()) != null) ||
          (typedefValue = ((JSTypeImpl)type).resolveType().getAliasedType()) != null) {
        if (!processOnlyFinalType) {
          processor.process(typedefValue);
        }

        if (!recurse) return true;

        return processExpandedType(processor, typedefValue, completeSubstitute, true, processOnlyFinalType,
                                   getOrCreateProcessingSet(type, processedTypeIds));
      }
    }
    else if ((type instanceof JSTypeWithIncompleteSubstitution) ||
             type instanceof JSEvaluableType && !(type instanceof JSEvaluableOnlyType) ||
             type instanceof JSWrapperType) {
      final JSType newType;
      // Evaluable types and incomplete substitutions are substituted, completely when asked.
      // Wrappers are unwrapped, up to MAX_ALIASES_TO_UNWRAP layers.
      if (type instanceof JSEvaluableType || type instanceof JSTypeWithIncompleteSubstitution) {
        newType = completeSubstitute ? JSTypeWithIncompleteSubstitution.substituteCompletely(type) : type.substitute();
      }
      else {
        newType = unwrapType(type); // can be unwrapped deeper, than unwrapDecorations
      }
      // An unchanged result falls through to the leaf handling below.
      if (type != newType) {
        if (!processOnlyFinalType) {
          processor.process(newType);
        }
        if (recurse) processExpandedType(processor, newType, completeSubstitute, true, processOnlyFinalType,
                                         getOrCreateProcessingSet(type, processedTypeIds));
        return false;
      }
    }

    if (processOnlyFinalType) processor.process(type);
    return true;
  }

  public static boolean areTypesCompatible(@Nullable JSType type1,
                                           @Nullable JSType type2,
                                           @Nullable ProcessingContext processingContext,
                                           @Nullable PsiElement psiContext) {
    // Missing types count as non-strict any, and code-based types are substituted before any
    // comparison.
    if (type1 == null) type1 = JSAnyType.get(psiContext, false);
    if (type2 == null) type2 = JSAnyType.get(psiContext, false);

    if (type1 instanceof JSCodeBasedType) {
      JSType substitute = type1.substitute();
      if (substitute != type1) return areTypesCompatible(substitute, type2, processingContext, psiContext);
    }

    if (type2 instanceof JSCodeBasedType) {
      final JSType substitute = type2.substitute();
      if (substitute != type2) return areTypesCompatible(type1, substitute, processingContext, psiContext);
    }

    // A string literal is compared only by whether the other side is a string type, so "a" against
    // string is compatible and "a" against number is not.
    if (type1 instanceof JSStringLiteralTypeImpl) return type2 instanceof JSStringType;
    if (type2 instanceof JSStringLiteralTypeImpl) return type1 instanceof JSStringType;

    // A non-primitive array is compatible with a primitive array or an ActionScript Vector
    // generic, in either order.
    if (type1 instanceof JSArrayType && !((JSArrayType)type1).isPrimitive()) {
      if (type2 instanceof JSArrayType && ((JSArrayType)type2).isPrimitive()) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type2)) return true;
    }
    if (type2 instanceof JSArrayType && !((JSArrayType)type2).isPrimitive()) {
      if (type1 instanceof JSArrayType && ((JSArrayType)type1).isPrimitive()) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type1)) return true;
    }

    boolean eq = type1.isEquivalentTo(type2, processingContext);
    if (eq) return true;

    // Outside ActionScript, mutual direct assignability also counts as compatible.
    if (psiContext != null && !DialectDetector.isActionScript(psiContext)) {
      return type1.isDirectlyAssignableType(type2, processingContext) && type2.isDirectlyAssignableType(type1, processingContext);
    }

    return false;
  }

  public static @Nullable JSType getTypeOfElement(@Nullable PsiElement element) {
    // Branches are tried in order, so an element matching an earlier branch is handled there. An
    // optional TypeScript property signature with a declared type gets that type widened with
    // undefined.
    if (element instanceof TypeScriptPropertySignature
        && ((TypeScriptPropertySignature)element).isOptional()
        && ((TypeScriptPropertySignature)element).getJSType() != null) {
      return TypeScriptTypeGuard.wrapWithUndefined(((TypeScriptPropertySignature)element).getJSType(), null);
    }

    if (element instanceof JSClass) {
      // For classes the static type is returned rather than the instance type.
      return ((JSClass)element).getStaticJSType();
    }
    if (element instanceof JSTypeInfoOwner) {
      return ((JSTypeInfoOwner)element).getJSType();
    }
    if (element instanceof JSImplicitElement) {
      // Implicit elements carry their type as text, parsed here with a strict source built from
      // the element.
      return JSTypeUtils.createType(((JSImplicitElement)element).getTypeString(), JSTypeSourceFactory.createTypeSource(element, true));
    }
    if (element instanceof JSFunction && ((JSFunction)element).isGetProperty()) {
      return ((JSFunction)element).getReturnType();
    }
    return null;
  }

  public static boolean isActionScriptVectorType(@Nullable JSType type) {
    // Only non-TypeScript sources can be a Vector by this test.
    if (type == null || type.getSource().isTypeScript()) return false;
    return "Vector".equals(JSTypeUtils.getQualifiedNameMatchingType(type, false));
  }

  @NotNull
  public static String defaultValueOfType(@Nullable JSType retType) {
    // A null type gives "undefined"; otherwise the type supplies its own default value text.
    if (retType == null) return "undefined";
    return retType.getDefaultValue();
  }

  @Deprecated
  @NonNls
  public static String defaultValueOfType(@NonNls String retType) {
    // Null gives "null", Boolean "false", the numeric names "0" and String an empty string
    // literal; any other name gives "null".
    if (retType == null) return "null";
    switch (retType) {
      case "Boolean":
        return "false";
      case "int":
      case "uint":
      case "Number":
        return "0";
      case "String":
        return "\"\"";
    }
    return "null";
  }

  /**
   * Returns the type arguments of generic, tuple, array and alias types, null for other types
   */
  @Nullable
  public static List<JSType> getGenericTypeArguments(@Nullable JSType type) {
    // Tuples go through their array form. An array without element type yields any with the
    // array's strictness, and alias types recurse into the aliased type.
    if (type instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl)type).getArguments();
    }
    else if (type instanceof JSTupleType) {
      return getGenericTypeArguments(((JSTupleType)type).toArrayType(true));
    }
    else if (type instanceof JSArrayType) {
      JSType jsType = ObjectUtils.coalesce(
        ((JSArrayType)type).getType(),
        JSAnyType.get(type.getSource().getSourceElement(), type.getSource().isStrict())
      );
      return Collections.singletonList(jsType);
    }
    else if (type instanceof JSAliasTypeImpl) {
      return getGenericTypeArguments(((JSAliasTypeImpl)type).getAlias());
    }
    return null;
  }

  @Contract("!null,_->!null")
  public static JSType expandEnumAndLiteralTypeByExpectedType(@Nullable JSType original,
                                                              @Nullable JSType expectedType) {
    // Literals in original are widened with resolution unless the expected type itself holds
    // literals, or original is an enum literal expected as string or number. "a" expected as
    // string becomes string, while "a" expected as "a" | "b" is kept.
    if (!containsLiteralTypes(expectedType) &&
        !isEnumLiteralWithContextNumberOrString(original, expectedType)) {
      return widenLiteralTypes(original, true);
    }
    return original;
  }

  private static boolean isEnumLiteralWithContextNumberOrString(@Nullable JSType expressionJSType, @Nullable JSType expectedType){
    return isEnumLiteral(expressionJSType) && (expectedType instanceof JSStringType ||
                                               expectedType instanceof JSNumberType);
  }

  @Contract("null -> false")
  public static boolean containsLiteralTypes(@Nullable JSType type) {
    // A generic parameter is judged by its constraint, and a type-operator type counts as literal
    // at once.
    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType != null) {
        type = constraintType;
      }
    }
    if (type instanceof TypeScriptTypeOperatorJSTypeImpl) {
      return true;
    }
    final Ref<Boolean> hasLiteral = Ref.create(false);
    processExpandedType(t -> {
      // Returning false does not stop processExpandedType; the flag simply stays set.
      if (isLiteralType(t, true)) {
        hasLiteral.set(true);
        return false;
      }
      return true;
    }, type);
    return hasLiteral.get();
  }

  public static boolean isLiteralType(@Nullable JSType t, boolean expandTypeof) {
    // Accepts literal, type-operator and enum-literal types, and conditional types with a foreign
    // generic whose either branch is literal. Also accepts TypeScript generic parameters with a
    // literal constraint. With expandTypeof the expanded form is tested once more without further
    // expansion, which bounds the recursion to one level.
    if (t instanceof JSLiteralType) {
      return true;
    }
    if (t instanceof TypeScriptTypeOperatorJSTypeImpl) {
      return true;
    }
    if (isEnumLiteral(t)) {
      return true;
    }
    if (t instanceof TypeScriptConditionalTypeJSTypeImpl
        && hasForeignGenericParameter(t) &&
        (isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfTrue(), false)
         || isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfFalse(), false))) {
      return true;
    }
    if (t instanceof TypeScriptGenericParameterImpl) {
      JSType constraintType = ((TypeScriptGenericParameterImpl)t).getConstraintType();
      if (constraintType != null && isLiteralType(constraintType, false)) {
        return true;
      }
    }
    if (expandTypeof) {
      return isLiteralType(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(t), false);
    }
    return false;
  }

  @Contract("null -> false")
  public static boolean isEnumLiteral(@Nullable JSType type) {
    if (!(type instanceof JSResolvableType)) {
      return false;
    }
    // Only resolvable types can be enum literals, and the resolved info decides.
    JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    return info.isEnumLiteral();
  }

  @Contract("null, _ -> false")
  public static boolean isStringOrStringUnion(@Nullable JSType type, boolean allowResolve) {
    if (type == null) {
      return false;
    }
    // allowResolve substitutes the type first and is passed on to each union member.
    if (allowResolve) {
      type = type.substitute();
    }
    if (type instanceof JSStringType) {
      return true;
    }
    // The union branch is entered only for unions containing a literal or named member. "a" | "b"
    // qualifies, while "a" | 1 does not, since the number literal is not a string type.
    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().allMatch(el -> isStringOrStringUnion(el, allowResolve));
    }
    return false;
  }

  @Contract("null -> false")
  public static boolean isLiteralOrCompositeWithLiteralType(@Nullable JSType type) {
    if (type == null) {
      return false;
    }
    if (isLiteralType(type, true)) {
      return true;
    }
    // The union branch needs only one literal member, unlike isStringOrStringUnion, which requires
    // all.
    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().anyMatch(el -> isLiteralOrCompositeWithLiteralType(el));
    }
    return false;
  }

  @Contract("null -> false")
  public static boolean containsLiteralOrEnumOrPrimitiveTypes(@Nullable JSType type) {
    if (type == null) {
      return false;
    }
    final Ref<Boolean> hasLiteralOrPrimitiveOrEnum = Ref.create(false);
    // Flags primitives, literals and named types resolving to an enum; the walk continues over
    // every leaf even after a match.
    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSStringType || t instanceof JSNumberType || t instanceof JSBooleanType || t instanceof JSBigIntType ||
          JSTypeUtils.isLiteralType(t, true)) {
        hasLiteralOrPrimitiveOrEnum.set(true);
      }
      if (t instanceof JSTypeImpl) {
        final JSResolvedTypeInfo info = ((JSTypeImpl)t).resolveType();
        if (info.isEnum()) {
          hasLiteralOrPrimitiveOrEnum.set(true);
        }
      }
      return true;
    }, type);
    return hasLiteralOrPrimitiveOrEnum.get();
  }

  @Contract("null -> null")
  public static JSType expandEnumLiteralIfNeeded(@Nullable JSType exprType) {
    return exprType;
  }

  @Contract("!null->!null")
  @Nullable
  public static JSType widenLiteralTypes(@Nullable JSType type) {
    return widenLiteralTypes(type, false);
  }

  @Contract("!null,_->!null")
  @Nullable
  public static JSType widenLiteralTypes(@Nullable JSType type, boolean allowResolve) {
    if (type == null) {
      return null;
    }
    // A widenable type that allows widening widens itself; allowResolve is passed to it.
    if (type instanceof JSTypeWithWidening && ((JSTypeWithWidening)type).allowWidening()) {
      return ((JSTypeWithWidening)type).widen(allowResolve);
    }
    if (isUnionTypeWithLiteralCandidate(type)) {
      // A union with literal candidates is widened member by member.
      return ((JSUnionType)type).transformTypes(nested -> {
        return widenLiteralTypes(nested, allowResolve);
      });
    }
    return type;
  }

  private static boolean isUnionTypeWithLiteralCandidate(@NotNull JSType type) {
    // Cheap guard: a union whose tree contains a literal or a JavaScript named type; hasTypes
    // searches nested members too.
    return type instanceof JSUnionType && hasTypes(type, JSStringLiteralTypeImpl.class, JSNumberLiteralTypeImpl.class,
                                                   JSBigIntLiteralTypeImpl.class, JSBooleanLiteralTypeImpl.class, JSTypeImpl.class);
  }

  @Contract("!null->!null")
  public static JSType getApparentType(@Nullable JSType type) {
    // Literals are widened first, null and undefined become any, and a typeof type is wrapped in
    // JSWidenType.
    type = widenLiteralTypes(type);
    if (type instanceof JSNullType || type instanceof JSUndefinedType) {
      return JSAnyType.get(type.getSource());
    }
    if (type instanceof JSTypeofTypeImpl) {
      return new JSWidenType(type);
    }
    if (hasTypes(type, JSUnionOrIntersectionType.class, JSTupleType.class)) {
      // Composites are optimized without resolving and re-transformed when that changes them.
      // Tuples are rebuilt from transformed elements, keeping their optional start and readonly
      // flag.
      Function<JSType, JSType> cacheableTransformation = new JSCacheableTypeTransformerBase() {
        @Override
        @NotNull
        public JSType fun(@NotNull JSType type) {
          if (type instanceof JSUnionOrIntersectionType) {
            JSType optimizeTypeIfComposite =
              JSCompositeTypeImpl.optimizeTypeIfComposite(type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
            if (type != optimizeTypeIfComposite) {
              return optimizeTypeIfComposite.transformTypeHierarchy(this);
            }
          }
          if (type instanceof JSTupleType) {
            return JSTupleTypeImpl
              .createTupleType(type.getSource(),
                               ContainerUtil.map(((JSTupleType)type).getTypes(), el -> el.transformTypeHierarchy(this)),
                               true,
                               ((JSTupleType)type).getOptionalStart(),
                               ((JSTupleType)type).isReadonly());
          }
          return type;
        }
      };
      type = type.transformTypeHierarchy(cacheableTransformation);
    }
    return type;
  }

  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable DialectOptionHolder holder, boolean allowResolve) {
    JSTypeSource source = type1.getSource();

    boolean isTypeScript = holder != null && holder.isTypeScript;
    // Two string types collapse to string, except in TypeScript when both are string literals;
    // those go on to the composite common type.
    if (type1 instanceof JSStringType && type2 instanceof JSStringType &&
        (!isTypeScript || !(type1 instanceof JSStringLiteralTypeImpl) || !(type2 instanceof JSStringLiteralTypeImpl))) {
      return JSNamedTypeFactory.createType("string", source, ((JSStringType)type1).isStaticOrInstance());
    }
    if (isTypeScript) {
      return JSCompositeTypeImpl.getCommonType(type1, type2, null, allowResolve);
    }
    // Outside TypeScript, type1 is kept only when equivalent to type2; otherwise a non-strict any
    // results, so number and string give any.
    if (type1.isEquivalentTo(type2, null, allowResolve)) {
      return type1;
    }
    return JSAnyType.getWithLanguage(source.getLanguage(), false);
  }

  /**
   * Replaces non-strict TypeScript types with strict any.
   */
  @NotNull
  public static JSType replaceImplicitTypesWithAny(@NotNull JSType type) {
    // Each TypeScript node that is not source-strict after substitution and decoration removal
    // becomes strict any, tied to its source element when there is one. any types themselves are
    // kept.
    return type.transformTypeHierarchy((Function<JSType, JSType>)jsType -> {
      JSType toProcess = getValuableType(jsType);
      if (jsType instanceof JSAnyType || toProcess.isSourceStrict() || !toProcess.isTypeScript()) {
        return jsType;
      }
      PsiElement sourceElement = toProcess.getSource().getSourceElement();
      return sourceElement != null
             ? JSAnyType.get(sourceElement, true)
             : JSAnyType.getWithLanguage(toProcess.getSource().getLanguage(), true);
    });
  }

  public static boolean isAnyType(JSType expressionType) {
    // Code-based types count as any too, without being substituted.
    return expressionType instanceof JSAnyType ||
           expressionType instanceof JSUnionType && ((JSUnionType)expressionType).isAnyType() ||
           expressionType instanceof JSCodeBasedType;
  }

  @Contract("!null->!null;null->null")
  public static JSType unwrapType(@Nullable JSType topOwnerType) {
    int i = 0;
    // Stops at the first non-wrapper or after MAX_ALIASES_TO_UNWRAP steps, whichever comes first.
    while (topOwnerType instanceof JSWrapperType && i < MAX_ALIASES_TO_UNWRAP) {
      topOwnerType = ((JSWrapperType)topOwnerType).getOriginalType();
      i++;
    }
    return topOwnerType;
  }

  public static JSType getCommonType(@NotNull Collection<? extends TypeProvider> providers,
                                     @Nullable PsiElement context, boolean allowResolve) {
    // TypeScript contexts take the union-based path; a null context uses the pairwise path with no
    // dialect.
    DialectOptionHolder holder = context == null ? null : DialectDetector.dialectOfElement(context);
    if (holder != null && holder.isTypeScript) {
      return getTypeScriptCommonType(providers, context, allowResolve);
    }

    JSType commonType = null;
    for (TypeProvider provider : providers) {
      JSType exprType = provider.getType();
      // Folds pairwise while skipping null types, and stops once any is reached; if every type is
      // null, a non-strict any for the context results.
      commonType = commonType != null && exprType != null ? getCommonType(commonType, exprType, holder, allowResolve)
                                                          : (exprType != null ? exprType : commonType);
      if (commonType instanceof JSAnyType) break;
    }
    if (commonType == null) {
      commonType = JSAnyType.get(context, false);
    }
    return commonType;
  }

  public static JSType getTypeScriptCommonType(@NotNull Collection<? extends TypeProvider> providers, @Nullable PsiElement context,
                                               boolean allowResolve) {
    List<JSType> types = new ArrayList<>(providers.size());
    boolean hasStringType = false;
    for (TypeProvider provider : providers) {
      JSType type = provider.getType();
      // An any member is returned at once.
      if (type instanceof JSAnyType) return type;
      types.add(type);
      if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) {
        hasStringType = true;
      }
    }
    // When a non-literal string type is present, string literals are dropped, so "a" with string
    // gives string.
    if (hasStringType) types = ContainerUtil.filter(types, (el) -> !(el instanceof JSStringLiteralTypeImpl));

    JSTypeSource source = JSTypeSourceFactory.createTypeSource(context, true);
    return JSCompositeTypeImpl.getCommonType(types, source, allowResolve);
  }

  private static boolean isAssignableType(@Nullable JSType thisType, @Nullable JSType elementType, ProcessingContext processingContext) {
    // A null target accepts any element type.
    return thisType == null || thisType.isDirectlyAssignableType(elementType, processingContext);
  }

  public static List<JSParameterTypeDecorator> getParameterTypeDecorators(List<? extends JSType> parameters) {
    List<JSParameterTypeDecorator> decorators = new ArrayList<>(parameters.size());
    for (JSType parameter : parameters) {
      // Each type becomes a parameter that is neither optional nor rest.
      decorators.add(new JSParameterTypeDecoratorImpl(parameter, false, false, true));
    }
    return decorators;
  }

  @NotNull
  public static JSContext combineJSContexts(@NotNull JSContext f, @NotNull JSContext g) {
    // Static only when both are static, instance when either is instance, unknown otherwise;
    // STATIC with UNKNOWN gives UNKNOWN.
    if (f == JSContext.STATIC && g == JSContext.STATIC) return JSContext.STATIC;
    if (f == JSContext.INSTANCE || g == JSContext.INSTANCE) return JSContext.INSTANCE;
    return JSContext.UNKNOWN;
  }

  /**
   * Supplies one type per element for getCommonType; null types are skipped by the JavaScript
   * path.
   */
  public interface TypeProvider {
    @Nullable
    JSType getType();
  }

  @NotNull
  public static Object getTypeInvalidationDependency() {
    // The global PSI modification count, used as a cache dependency so cached type results are
    // dropped after any PSI change.
    return PsiModificationTracker.MODIFICATION_COUNT;
  }

  public static @Nullable JSRecordType buildRecordTypeFromProperties(@NotNull Map<JSQualifiedName, String> properties,
                                                                     @NotNull Set<JSQualifiedName> optional,
                                                                     @NotNull JSTypeSource typeSource) {
    // Map entries become pairs in the map's own iteration order.
    List<Pair<JSQualifiedName, String>> list = new ArrayList<>(properties.size());
    for (Map.Entry<JSQualifiedName, String> entry : properties.entrySet()) {
      list.add(Pair.create(entry.getKey(), entry.getValue()));
    }
    return buildRecordTypeFromQualifiedNames(list, optional, typeSource);
  }

  public static @Nullable JSRecordType buildRecordTypeFromQualifiedNames(@NotNull Collection<? extends Pair<JSQualifiedName, String>> qualifiedNames,
                                                               @NotNull Set<JSQualifiedName> optional,
                                                               @NotNull JSTypeSource typeSource) {
    // Builds a prefix tree on name components, so a.b and a.c yield {a: {b, c}}. A node's optional
    // flag comes from the full name of the property that first created it; inserting optional a.b
    // also marks the intermediate node a optional.
    RecordTypeNode root = new RecordTypeNode();

    for (Pair<JSQualifiedName, String> property : qualifiedNames) {
      List<String> components = property.first.toComponents();
      RecordTypeNode currentPath = root;

      for (int i = 0; i < components.size(); i++) {
        final String component = components.get(i);

        RecordTypeNode child = currentPath.myChildren.get(component);
        if (child == null) {
          child = new RecordTypeNode();
          child.myOptional = optional.contains(property.first);
          currentPath.myChildren.put(component, child);
        }
        currentPath = child;

        if (i == components.size() - 1) {
          String typeString = property.second;
          // Only the last component gets the parsed type, in JSDoc mode; a repeated name
          // overwrites the earlier type.
          currentPath.myType = createTypeFromJSDoc(typeString, typeSource);
        }
      }
    }

    // The cast holds for an empty root as well, since a root without children returns its null
    // type; empty input therefore gives null.
    return (JSRecordType) buildTypeFromRecordTypeNode(root, typeSource);
  }


  private static @Nullable JSType buildTypeFromRecordTypeNode(@NotNull RecordTypeNode node, @NotNull JSTypeSource typeSource) {

    // A node without children yields its own type, which may be null. A node with children yields
    // a record of them and drops any own type it had.
    if (node.myChildren.isEmpty()) {
      return node.myType;
    }

    List<JSRecordType.TypeMember> typeMembers = new ArrayList<>(node.myChildren.size());

    for (var entry : node.myChildren.entrySet()) {
      JSType type = buildTypeFromRecordTypeNode(entry.getValue(), typeSource);
      // The fourth flag is passed as false for every property built from the tree.
      typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(), type, entry.getValue().myOptional, false));
    }

    return new JSRecordTypeImpl(typeSource, typeMembers);
  }

  /**
   * Generates implicit elements from the property signatures of the record type, including nested record types.
   * The elements are created anew on each invocation.
   *
   * @param namespace qualified name of the namespace, null indicates the lack of namespace
   */
  public static @NotNull Collection<JSImplicitElement> getImplicitMembersFromRecordType(
    @NotNull JSRecordType type,
    @Nullable JSQualifiedName namespace,
    @Nullable PsiElement parent
  ) {
    // Non-property members are skipped. A record-typed property first contributes its nested
    // members, with the namespace extended by the property name, and then its own element; {a: {b:
    // string}} yields b under namespace a, followed by a.
    SmartList<JSImplicitElement> elements = new SmartList<>();
    for (JSRecordType.TypeMember member : type.getTypeMembers()) {
      if (!(member instanceof JSRecordType.PropertySignature)) {
        continue;
      }

      String name = ((JSRecordType.PropertySignature)member).getMemberName();

      JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, parent)
        .setNamespace(namespace)
        .setProperties(JSImplicitElement.Property.MinorImportance)
        .setType(JSImplicitElement.Type.Property)
        .setNamespaceExplicitlyDeclared(namespace != null);

      JSType jsType = ((JSRecordType.PropertySignature)member).getJSType();
      if (jsType instanceof JSRecordType) {
        Collection<JSImplicitElement> childElements = getImplicitMembersFromRecordType(
          (JSRecordType)jsType,
          JSQualifiedNameImpl.create(name, namespace),
          parent
        );
        elements.addAll(childElements);
      }
      if (jsType != null) {
        // Elements for properties without a type are built with no type string.
        builder.setTypeString(jsType.getTypeText(JSType.TypeTextFormat.SIMPLE));
      }
      JSImplicitElementImpl element = new JSImplicitElementImpl(builder);
      elements.add(element);
    }

    return elements;
  }

  @Contract("!null,_ -> !null")
  public static JSType transformTypeHierarchySafe(@Nullable JSType _type, @NotNull Function<JSType, JSType> transformation) {
    // Null passes through; otherwise the transformation is applied across the hierarchy.
    if (_type == null) return null;
    return _type.transformTypeHierarchy(transformation);
  }


  /**
   * Prefix-tree node for buildRecordTypeFromQualifiedNames; children keep insertion order through
   * LinkedHashMap, so record members follow input order.
   */
  private static class RecordTypeNode {
    Map<String, RecordTypeNode> myChildren = new LinkedHashMap<>();
    boolean myOptional;
    JSType myType;
  }

  public static boolean isNeedWrapTypeForSerialization(@Nullable JSType type) {
    // True for unions, intersections, function types and type-operator types.
    return type instanceof JSUnionOrIntersectionType || type instanceof JSFunctionTypeImpl ||
           type instanceof TypeScriptTypeOperatorJSTypeImpl;
  }

  public static @Nullable PsiElement getLocalScopeFromSource(@NotNull JSNamespace namespace) {
    // Non-local namespaces give null. A source element that is a file is its own scope, other
    // elements use their lexical scope or file, and a missing element gives null.
    if (!namespace.isLocal()) return null;
    PsiElement sourceElement = namespace.getSource().getSourceElement();
    if (sourceElement instanceof PsiFile) return sourceElement;
    return sourceElement != null ? JSUseScopeProvider.getLexicalScopeOrFile(sourceElement) : null;
  }
}
