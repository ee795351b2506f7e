/*
 * Widens the element type of an evolving array when a call adds arguments to it or a value is
 * stored at a numeric index. The constructor records the type of each argument, or the index and
 * initializer types, through JSTypeGuardUtil.getOperationType; applyForPrevType expands them later
 * against the apply context. Each added type is joined to the current element type by
 * addEvolvingArrayElementType, and a new evolving array type is built only when the element type
 * changed.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Widens the element type of an evolving array by added call arguments or by a numeric-index assignment
 */

public final class JSNarrowTypeByArrayMutationOperation extends JSChainedTypeOperationBase {
  /**
   * Filled only from a call expression; it stays empty when the operation stems from an index
   * assignment.
   */
  @NotNull private final List<JSType> myArguments;
  /**
   * The index and initializer types are only used together, and only when no call arguments were
   * recorded.
   */
  @Nullable private final JSType myIndexExpressionType;
  @Nullable private final JSType myInitializerType;

  public JSNarrowTypeByArrayMutationOperation(@NotNull JSTypeOperation prev,
                                              @Nullable JSCallExpression element,
                                              @Nullable JSExpression indexExpression,
                                              @Nullable JSExpression initializer) {
    super(prev);
    myArguments = element != null ? getArgumentTypes(element) : ContainerUtil.emptyList();
    myIndexExpressionType = indexExpression != null ? JSTypeGuardUtil.getOperationType(indexExpression) : null;
    myInitializerType = initializer != null ? JSTypeGuardUtil.getOperationType(initializer) : null;
  }

  @NotNull
  private static List<JSType> getArgumentTypes(@NotNull JSCallExpression expression) {
    // A call with no arguments gets the shared empty list, so applyForPrevType skips the argument
    // branch.
    JSExpression[] arguments = expression.getArguments();
    if (arguments.length == 0) {
      return ContainerUtil.emptyList();
    }
    return ContainerUtil.map(arguments, JSTypeGuardUtil::getOperationType);
  }

  @Override
  @NotNull
  protected JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType prevType) {
    // Only an unwrapped array type that the context reports as evolving is widened; any other type
    // is returned as is.
    JSType type = JSTypeUtils.unwrapType(prevType);
    if (type instanceof JSArrayType &&
        context.isEvolvingArrayType(type)) {
      JSArrayType arrayType = (JSArrayType) type;
      JSType startType = arrayType.getType();
      // An array without a known element type starts from any, with a source built from the
      // context reference.
      if (startType == null) {
        startType = JSAnyType.get(JSTypeSourceFactory.createTypeSource(context.getContextReference(), true));
      }

      if (!myArguments.isEmpty()) {
        // Arguments that expand to null are dropped. If all of them do, the loop never runs and
        // the original array type is returned.
        List<JSType> arguments = ContainerUtil.mapNotNull(myArguments, el -> context.expandOperationType(el));
        JSType currentType = startType;
        for (JSType argument : arguments) {
          currentType = addEvolvingArrayElementType(context, currentType, argument);
        }
        // The check is by identity, so an unchanged element type keeps the existing array object.
        return currentType == startType ? arrayType : context.getEvolvingArrayType(currentType);
      }
      else if (myIndexExpressionType != null && myInitializerType != null) {
        JSType indexType = context.expandOperationType(myIndexExpressionType);
        // Only a numeric index widens the array; an assignment through a string key leaves it
        // unchanged.
        if (indexType instanceof JSNumberType) {
          JSType initializerType = context.expandOperationType(myInitializerType);
          if (initializerType != null) {
            JSType elementType = addEvolvingArrayElementType(context, startType, initializerType);
            return elementType == startType ? arrayType : context.getEvolvingArrayType(elementType);
          }
        }
      }
    }
    return prevType;
  }

  @NotNull
  private static JSType addEvolvingArrayElementType(@NotNull JSApplyTypeOperationContext context,
                                                    @NotNull JSType currentParameter,
                                                    @Nullable JSType type) {
    // A null type adds nothing and returns the current element type itself, so the identity checks
    // in the caller still hold.
    if (type == null) {
      return currentParameter;
    }
    // The added type goes through getBaseTypeOfLiteralType before it is joined with the current
    // element type into a union using the context's default type source.
    JSType baseType = JSTypeGuardUtil.getBaseTypeOfLiteralType(type);
    return JSTypeGuardUtil.getUnionType(ContainerUtil.immutableList(currentParameter, baseType), context.getDefaultTypeSource());
  }
}
