/*
 * Static helpers for narrowing JavaScript and TypeScript types around type guards. They extend a
 * type with a newly known property, swap primitive members for literal sets, map literals back to
 * their primitives, and decide whether a property can tell the members of a union apart. They also
 * work out the narrowed type of a reference and whether an untyped local variable gets an
 * automatic type. The class holds no state, so calls can come in any order. The chains that matter
 * are isDiscriminantProperty to isDiscriminantType to isUnitType, getTypeIfAffectedByTypeGuard to
 * stripUndefined, and getAutoTypeStates to isElementAcceptableForAutoTypes and
 * isEmptyArrayExpression.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSKeyofType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.operations.JSApplyTypeOperationContext;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeGuardUtil {

  /**
   * A record that already has the name comes back unchanged; any other type is extended. For
   * example, {a: string} with name "b" becomes the intersection of {b} and {a: string}, while name
   * "a" returns {a: string} as is.
   */
  @NotNull
  public static JSType appendProperty(@NotNull JSType type, @NotNull String name, @Nullable PsiElement navigationElement, @NotNull PsiElement context) {
    if (!isTypeCanBeExtended(type, name)) {
      return type;
    }

    // The new property has no type, so it only makes the name known. The result is the intersection
    // of the original type and a record that holds just this property.
    JSRecordTypeImpl.PropertySignatureImpl propertySignature = new JSRecordTypeImpl.PropertySignatureImpl(name, null, false, false, navigationElement);
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(context, false);
    // The record comes first and the original type second; both parts share the one source built
    // from the context.
    ImmutableList<JSType> types = ContainerUtil
      .immutableList(new JSRecordTypeImpl(source, Collections.singletonList(propertySignature)), type);

    return JSIntersectionTypeImpl.getIntersectionType(types, source);
  }

  /**
   * Only JSRecordType instances are checked for an existing property, so a type that is not a
   * JSRecordType instance is always reported as extendable.
   */
  private static boolean isTypeCanBeExtended(@NotNull JSType type, @NotNull String name) {
    if (type instanceof JSRecordType) {
      JSRecordType recordType = type.asRecordType();
      return recordType.findPropertySignature(name) == null;
    }
    return true;
  }

  /**
   * This is true only for an any source narrowed by the primitive function or object type; any
   * other pairing, or a null on either side, gives false.
   */
  public static boolean isSourceTypeAnyAndTargetTypeFunctionOrObject(@Nullable JSType type, @Nullable JSType guardType) {
    return type instanceof JSAnyType && (guardType instanceof JSPrimitiveFunctionType || guardType instanceof JSObjectType);
  }

  @NotNull
  public static JSType getUnionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    return TypeScriptTypeRelations.getUnionType(types, source);
  }

  /**
   * The name must equal one of the typeof result names exactly.
   */
  public static boolean isPrimitiveType(@NotNull String name) {
    return ArrayUtil.contains(name, JSCommonTypeNames.TYPEOF_VALUES);
  }

  /**
   * Parentheses are unwrapped, an assignment follows its left side and a comma expression follows
   * its right side, each recursively. For example, ((a, (b = c))) goes paren, comma right, paren,
   * assignment left and yields b. Other binary operators, other expressions and null come back
   * unchanged.
   */
  @Nullable
  public static JSExpression getReferenceCandidate(@Nullable JSExpression element) {
    if (element instanceof JSParenthesizedExpression) {
      return getReferenceCandidate(((JSParenthesizedExpression)element).getInnerExpression());
    }
    if (element instanceof JSBinaryExpression) {
      IElementType sign = ((JSBinaryExpression)element).getOperationSign();
      if (sign == JSTokenTypes.EQ) {
        return getReferenceCandidate(((JSBinaryExpression)element).getLOperand());
      }
      if (sign == JSTokenTypes.COMMA) {
        return getReferenceCandidate(((JSBinaryExpression)element).getROperand());
      }
    }

    return element;
  }

  public static JSType replacePrimitivesWithLiterals(@Nullable JSType typeWithPrimitives,
                                                     @Nullable final JSType typeWithLiterals,
                                                     @NotNull final PsiElement context) {
    // The first type is returned untouched when either input is null or the second holds no
    // number, bigint or string literal types.
    if (typeWithPrimitives == null || typeWithLiterals == null || !JSTypeUtils.hasTypes(typeWithLiterals,
                                                                                        JSNumberLiteralTypeImpl.class,
                                                                                        JSBigIntLiteralTypeImpl.class,
                                                                                        JSStringLiteralTypeImpl.class)) {
      return typeWithPrimitives;
    }

    // Each filter keeps only the members of the literal side that match one primitive kind.
    JSType numberLiterals = TypeScriptTypeRelations.filterType(typeWithLiterals, t -> t instanceof JSNumberType, context);
    JSType bigIntLiterals = TypeScriptTypeRelations.filterType(typeWithLiterals, t -> t instanceof JSBigIntType, context);
    JSType stringLiterals = TypeScriptTypeRelations.filterType(typeWithLiterals, t -> t instanceof JSStringType, context);

    // If every filter came out as never, nothing would be substituted, so the original is
    // returned.
    if (numberLiterals instanceof TypeScriptNeverJSTypeImpl &&
        stringLiterals instanceof TypeScriptNeverJSTypeImpl &&
        bigIntLiterals instanceof TypeScriptNeverJSTypeImpl) {
      return typeWithPrimitives;
    }

    // Each non-literal number, bigint or string member is replaced by the matching filter result.
    // For example, number | boolean with 1 | 2 | "a" gives 1 | 2 | boolean. When only some filters
    // are empty, the primitive of that kind is still replaced by its filter result. Literals
    // already in the first type are left alone by the check below.
    return typeWithPrimitives.transformTypeHierarchy(t -> {
      if (!(t instanceof JSLiteralType)) {
        if (t instanceof JSNumberType) {
          return numberLiterals;
        }
        else if (t instanceof JSBigIntType) {
          return bigIntLiterals;
        }
        else if (t instanceof JSStringType) {
          return stringLiterals;
        }
      }
      return t;
    });
  }

  /**
   * Enum literals in TypeScript map to the enum's base type, and other literals map to their
   * primitive. Unions are mapped member by member through this method, so "a" | 1 | boolean
   * becomes string | number | boolean. Any other type is returned unchanged.
   */
  public static JSType getBaseTypeOfLiteralType(@NotNull JSType type) {
    type = JSTypeUtils.unwrapType(type);
    if (type instanceof JSResolvableType && type.isTypeScript()) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();
      if (resolvedType.isEnumLiteral()) {
        return TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)type);
      }
    }
    if (type instanceof JSLiteralType) {
      return ((JSLiteralType)type).asPrimitiveType();
    }

    if (type instanceof JSUnionType) {
      return ((JSUnionType)type).transformTypes(JSTypeGuardUtil::getBaseTypeOfLiteralType);
    }
    return type;
  }

  @Nullable
  public static JSExpression getInitializerExpression(@Nullable PsiElement resolve) {
    // For an assignment, the definition expression is taken first, so its initializer is what gets
    // returned; an element that owns no initializer gives null.
    if (resolve instanceof JSAssignmentExpression) {
      resolve = ((JSAssignmentExpression)resolve).getDefinitionExpression();
    }

    if (resolve instanceof JSInitializerOwner) {
      return ((JSInitializerOwner)resolve).getInitializer();
    }

    return null;
  }

  /**
   * A single unit type qualifies on its own. A union qualifies only if at least one member is a
   * unit type and no member is instantiable. For example, "a" | "b" is true, while string is false
   * because it is neither a unit nor a union.
   */
  public static boolean isDiscriminantType(@Nullable JSType rawType) {
    if (rawType == null) return false;

    rawType = JSTypeUtils.unwrapType(rawType);

    if (isUnitType(rawType)) {
      return true;
    }

    if (rawType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)rawType).getTypes();

      boolean hasUnit = false;
      for (JSType type : types) {
        if (isUnitType(type)) hasUnit = true;
        // The method returns on the first instantiable member, even after a unit member has been
        // seen.
        if (TypeScriptTypeRelations.isInstantiable(type)) return false;
      }

      return hasUnit;
    }

    return false;
  }

  /**
   * Literal, undefined and null types count as units, and so does an enum literal whose source is
   * strict.
   */
  public static boolean isUnitType(@Nullable JSType rawType) {
    rawType = JSTypeUtils.unwrapType(rawType);
    return rawType instanceof JSLiteralType ||
           rawType instanceof JSUndefinedType ||
           rawType instanceof JSNullType ||
           (JSTypeUtils.isEnumLiteral(rawType) && rawType.getSource().isStrict());
  }

  /**
   * This is false when there is no property name or when the unwrapped owner is not a union;
   * otherwise the decision is passed on.
   */
  public static boolean checkReferenceDiscriminantType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type, @NotNull JSType topOwnerType, @Nullable String propertyName) {
    if (propertyName == null) return false;
    topOwnerType = JSTypeUtils.unwrapType(topOwnerType);
    if (topOwnerType instanceof JSUnionType) {
      return JSTypeGuardUtil.isDiscriminantProperty(context, type, topOwnerType, propertyName);
    }
    return false;
  }

  public static boolean isDiscriminantProperty(@NotNull JSApplyTypeOperationContext context,
                                               @Nullable JSType type,
                                               @Nullable JSType topOwnerType,
                                               @NotNull String propertyName) {
    // Without strict null checks, null and undefined are dropped from the owner first, so an owner
    // such as A | null can stop being a union and the method returns false.
    topOwnerType = context.strictNullChecks() ? topOwnerType : JSCompositeTypeImpl.optimizeTypeIfComposite(topOwnerType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
    if (!(topOwnerType instanceof JSUnionType) || type == null) {
      return false;
    }

    // Null and undefined are removed from the checked type whatever the strictness, before its
    // record view is searched for the property.
    type = JSCompositeTypeImpl.optimizeTypeIfComposite(type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
    JSRecordType recordType = type.asRecordType();
    JSRecordType.PropertySignature signature = recordType.findPropertySignature(propertyName);
    if (signature != null) {
      JSRecordType.MemberSource source = signature.getMemberSource();
      // When the checked type is a union, the property must come from a union member source, or
      // from an empty one, to count.
      if (type instanceof JSUnionType && !source.isEmpty() && !source.isUnion()) return false;

      // The property counts as a discriminant only if its exact type passes isDiscriminantType; a
      // missing property gives false.
      JSType signatureType = JSTypeGuardChecker.getExactType(signature.getJSType());
      return isDiscriminantType(signatureType);
    }

    return false;
  }

  @NotNull
  public static JSType getOperationType(@NotNull JSExpression expression) {
    return new JSPsiBasedTypeOfType(expression, false);
  }

  /**
   * A generic parameter yields its constraint, which may itself be null, and a keyof type yields
   * the key-of constraint for the context. Every other type gives null.
   */
  @Nullable
  public static JSType getBaseConstraintOfType(@Nullable JSType type, @NotNull PsiElement context) {
    if (type == null) {
      return null;
    }

    if (type instanceof JSGenericParameterImpl) {
      return ((JSGenericParameterImpl)type).getConstraintType();
    }

    if (type instanceof JSKeyofType) {
      return TypeScriptTypeRelations.getKeyOfConstraintType(context);
    }

    return null;
  }

  @Nullable
  public static JSType getTypeIfAffectedByTypeGuard(@NotNull JSReferenceExpression expression) {
    PsiElement resolve = expression.resolve();
    // References that do not resolve to a type-info owner, and enum fields, are never reported.
    if (!(resolve instanceof JSTypeInfoOwner) || resolve instanceof TypeScriptEnumField) return null;

    JSType type = JSTypeUtils.getTypeOfElement(resolve);
    // Under strict null checks an optional element gets undefined added to its declared type, so
    // the comparison below matches what a guard sees.
    if (type != null && resolve instanceof JSOptionalOwner && ((JSOptionalOwner)resolve).isOptional() && 
        TypeScriptConfigUtil.strictNullChecks(resolve)) {
      type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
    }

    JSType typeFromTypeGuard = JSTypeEvaluator.getTypeFromTypeGuard(resolve, expression, type, resolve);
    // The method reports nothing when the guard yields nothing, or yields the declared type either
    // directly or once undefined is stripped. For example, declared string narrowed to string |
    // undefined strips to string, so null is returned.
    if (typeFromTypeGuard == null ||
        typeFromTypeGuard.isEquivalentTo(type, null) ||
        stripUndefined(typeFromTypeGuard).isEquivalentTo(type, null)) {
      return null;
    }

    return typeFromTypeGuard;
  }

  @Nullable
  @Contract("null -> null; !null -> !null")
  private static JSType stripUndefined(@Nullable JSType type) {
    // Undefined members of a union are mapped to null by the transform; a type that is not a
    // union, or null, passes through as is.
    return type instanceof JSUnionType ? ((JSUnionType)type).transformTypes(t -> t instanceof JSUndefinedType ? null : t) : type;
  }

  /**
   * The pair holds two flags, use the automatic variable type and use the automatic array type, or
   * is null for an element that does not qualify. For example, let x; gives (true, false), let a =
   * [] and const a = [] give (false, true), and let x = 1 gives (false, false). Both flags are
   * never true together.
   */
  @Nullable
  public static Pair<Boolean, Boolean> getAutoTypeStates(@NotNull PsiElement resolveResult) {
    if (!isElementAcceptableForAutoTypes(resolveResult)) return null;

    JSVariable variable = (JSVariable)resolveResult;
    JSExpression initializer = variable.getInitializer();
    boolean useAutoVariableType = !variable.isConst()
                                  && (initializer == null || JSTypeGuardChecker.isUndefinedOrNullExpression(initializer));
    boolean useAutoArrayType = !useAutoVariableType && isEmptyArrayExpression(initializer);

    return Pair.create(useAutoVariableType, useAutoArrayType);
  }

  public static boolean isElementAcceptableForAutoTypes(@NotNull PsiElement resolveResult) {
    // Only plain variables qualify, which rules out fields, parameters and destructured names.
    if (!(resolveResult instanceof JSVariable) ||
        resolveResult instanceof JSField ||
        resolveResult instanceof JSParameter) {
      return false;
    }
    if (JSDestructuringUtil.isDestructuring(resolveResult.getParent())) return false;
    JSVariable result = (JSVariable)resolveResult;
    // An explicit type annotation, an export modifier or an ambient declaration also rules the
    // variable out.
    if (result.getTypeElement() != null) return false;

    JSAttributeList list = result.getAttributeList();
    if (list != null && list.hasModifier(JSAttributeList.ModifierType.EXPORT)) return false;

    if (TypeScriptPsiUtil.isAmbientDeclaration(resolveResult)) return false;

    return true;
  }

  /**
   * This is true only for an array literal with no elements, so null and any other expression give
   * false.
   */
  public static boolean isEmptyArrayExpression(@Nullable JSExpression expression) {
    return expression instanceof JSArrayLiteralExpression && ((JSArrayLiteralExpression)expression).isEmpty();
  }
}
