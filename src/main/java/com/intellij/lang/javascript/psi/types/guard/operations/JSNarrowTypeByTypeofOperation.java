/*
 * Narrows a type by a typeof comparison against a fixed string such as "string" or "function". The
 * string is turned into a strict named type and into a type fact for the chosen branch. In the
 * true branch each part of the type is first mapped toward that named type. Both branches then
 * filter by the fact. In the true branch, a primitive typeof other than "undefined" or "object"
 * also adds the not-null, not-undefined primitive decorator.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.JSTypeFacts;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class JSNarrowTypeByTypeofOperation extends JSConditionalTypeOperationBase {
  /**
   * The typeof result string compared against; an empty value disables narrowing.
   */
  @NotNull private final String myValue;

  public JSNarrowTypeByTypeofOperation(@NotNull JSTypeOperation prev, @NotNull String value, boolean assumeTrue) {
    super(prev, assumeTrue);

    myValue = value;
  }

  @Override
  @NotNull
  protected JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    if (StringUtil.isEmpty(myValue)) {
      return type;
    }

    final JSTypeFacts.SimpleFact fact = JSTypeFacts.getFactsForPrimitiveType(myValue, myAssumeTrue);
    final JSType primitiveType = buildNamedType(myValue, context.getDefaultTypeSource());
    // any compared with typeof "function" stays any instead of becoming the primitive function
    // type.
    if (JSTypeUtils.isAnyType(type) && primitiveType instanceof JSPrimitiveFunctionType) {
      return type;
    }
    // The mapping runs only in the true branch. In the false branch only the fact filter below
    // removes types.
    JSType unwrappedType = myAssumeTrue ? TypeScriptTypeRelations.mapType(type, t -> {
      return narrowTypeForTypeof(t, primitiveType, context);
    }) : type;
    return JSTypeFacts.TYPE_FACTS.getTypeWithFact(unwrappedType, fact, context.getContextReference(), context.strictNullChecks());
  }

  @NotNull
  private static JSType narrowTypeForTypeof(@NotNull JSType type, @NotNull JSType targetType, @NotNull JSApplyTypeOperationContext context) {
    // Only primitive and primitive-function targets narrow. Examples with a "string" check: any
    // becomes string, a string literal is kept, a wider supertype gives string, and anything else
    // is returned unchanged.
    if (targetType instanceof JSPrimitiveType || targetType instanceof JSPrimitiveFunctionType) {
      if (type instanceof JSAnyType) {
        return targetType;
      }
      if (TypeScriptTypeRelations.isTypeSubtypeOf(type, targetType, context.getSubtypingProcessingContext())) {
        return type;
      }
      if (TypeScriptTypeRelations.isTypeSubtypeOf(targetType, type, context.getSubtypingProcessingContext())) {
        return targetType;
      }

      // A type such as a type parameter is kept as is when its base constraint cannot take the
      // target. Otherwise it becomes the intersection of itself and the target, for example T &
      // string.
      if (TypeScriptTypeRelations.isInstantiable(type)) {
        JSType constraint = JSTypeGuardUtil.getBaseConstraintOfType(type, context.getContextReference());
        if (constraint != null && !TypeScriptTypeRelations.isTypeSubtypeOf(targetType, constraint, context.getSubtypingProcessingContext())) {
          return type;
        }
        JSType intersectionType = JSIntersectionTypeImpl
          .getIntersectionType(ContainerUtil.immutableList(type, targetType), context.getDefaultTypeSource());
        assert intersectionType != null;
        return intersectionType;
      }
    }

    return type;
  }

  @NotNull
  private static JSType buildNamedType(@NotNull String name, @NotNull JSTypeSource source) {
    // The named type is always built from a strict type source, copying the default source as
    // strict when it is not.
    JSType result = JSNamedTypeFactory.createType(name, source.isStrict() ? source : JSTypeSourceFactory.copyTypeSource(source, true), JSContext.INSTANCE);
    assert result != null;
    return result;
  }

  @Override
  @NotNull
  protected Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context) {
    boolean isPrimitiveType = JSTypeGuardUtil.isPrimitiveType(myValue);
    // "undefined" and "object" are excluded because a true test still allows undefined or null.
    boolean isUndefinedOrObject = myValue.equals("undefined") || myValue.equals("object");

    Set<JSDecoratedType.TypeDecoration> prev = super.inferTypeDecoratorsImpl(context);
    if (isPrimitiveType && myAssumeTrue && !isUndefinedOrObject) {
      return mergeSimilarDecorators(JSTypeGuardChecker.NOTNULL_UNDEFINED_PRIMITIVE, prev);
    }

    return prev;
  }

  @Override
  protected boolean checkOwnEquality(@NotNull JSTypeOperation sameTypeOperation) {

    // Typeof operations match when their compared strings are equal.
    return Objects.equals(myValue, ((JSNarrowTypeByTypeofOperation)sameTypeOperation).myValue);
  }
}
