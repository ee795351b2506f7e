/*
 * Narrows a value's type in the branches of an `x instanceof C` check. The right operand is
 * resolved once, at construction, into an instance type; if it is not a plain reference or cannot
 * be resolved, the any type is used. At apply time that type is expanded through the context,
 * matched to the context's strictness, and used to filter the incoming type through a derived-from
 * check. In the true branch the result also gains not-null and not-undefined decorators. Two such
 * operations are compared only by their stored instance type.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNarrowTypeByInstanceOfOperation extends JSConditionalTypeOperationBase {
  @NotNull
  private final JSType myInstanceType;

  public JSNarrowTypeByInstanceOfOperation(@NotNull JSTypeOperation prev,
                                           @NotNull JSExpression instanceOfRightExpression,
                                           boolean assumeTrue) {
    super(prev, assumeTrue);
    JSType type = getInstanceOfType(instanceOfRightExpression);
    // Falling back to any keeps the field non-null, so later code never has to check it for null.
    myInstanceType = type == null ? JSAnyType.get(JSTypeSource.EMPTY) : type;
  }

  @Nullable
  private static JSType getInstanceOfType(@NotNull JSExpression expression) {
    // Only a reference such as `Foo` can become a type; other right operands, such as calls, give
    // null and so end up as any.
    if (!(expression instanceof JSReferenceExpression)) return null;
    JSReferenceExpression operand = (JSReferenceExpression)expression;

    return JSSymbolUtil.createTypeFromReferenceExpression(operand, JSTypeContext.INSTANCE);
  }

  @Override
  @NotNull
  public JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    JSType instanceOfType = context.expandOperationType(myInstanceType);
    // If the stored type cannot be expanded, no narrowing happens and the previous type passes
    // through unchanged.
    if (instanceOfType == null) return type;


    // The target takes the strictness of the context's default source, so narrowed results match
    // the surrounding types.
    JSType targetType = instanceOfType.copyWithStrict(context.getDefaultTypeSource().isStrict());
    // For example, an any value checked with `instanceof Object` or `instanceof Function` stays
    // any.
    if (JSTypeGuardUtil.isSourceTypeAnyAndTargetTypeFunctionOrObject(type, targetType)) return type;
    // An any value becomes the target type in the true branch; the false branch cannot exclude
    // anything from any, so it keeps any.
    if (JSTypeUtils.isAnyType(type)) return myAssumeTrue ? targetType : type;

    // The derived-from relation is the predicate that decides which members of the incoming type
    // count as instances of the target.
    JSType narrowedType = context.getNarrowedType(
      type, targetType, myAssumeTrue,
      (el, el2) -> TypeScriptTypeRelations.isTypeDerivedFrom(el, el2, context.getContextReference())
    );

    return context.processNeverType(type, narrowedType);
  }

  @Override
  @NotNull
  protected Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull final JSInferDecoratorsContext context) {
    Set<JSDecoratedType.TypeDecoration> prevDecorators = super.inferTypeDecoratorsImpl(context);
    // A failed instanceof says nothing about null or undefined, so the inherited decorators are
    // returned as they are.
    if (!myAssumeTrue) {
      return prevDecorators;
    }
    else {
      // A successful instanceof proves the value is an object, so it is neither null nor
      // undefined.
      Set<JSDecoratedType.TypeDecoration> merged =
        mergeSimilarDecorators(JSTypeGuardChecker.NOTNULL_NOTUNDEFINED, prevDecorators);
      return merged;
    }
  }

  @Override
  protected boolean checkOwnEquality(@NotNull JSTypeOperation sameTypeOperation) {
    return checkTypeEquals(myInstanceType, ((JSNarrowTypeByInstanceOfOperation)sameTypeOperation).myInstanceType);
  }
}
