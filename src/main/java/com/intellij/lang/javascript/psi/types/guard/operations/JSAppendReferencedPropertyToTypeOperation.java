package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used to collect information about discriminant type for type source like this:
 * <code>
 * if (a.b) { ... }
 * if (a.b.c) { ... }
 * <code/>
 * After apply this case for object type will be transformed to looks like this:
 * <code>
 * if (a.b) { newA = a: {b} }
 * if (a.b.c) { newA = a: {b:{c}} }
 * </code>
 */
public final class JSAppendReferencedPropertyToTypeOperation extends JSChainedTypeOperationBase {
  private final PsiElement myNavigationElement;
  @Nullable
  private final String myReferenceName;
  @NotNull
  private final JSType myExpressionType;

  /**
   * Name, element and operation type are read once from the expression, so later applications
   * never touch it again.
   */
  public JSAppendReferencedPropertyToTypeOperation(@NotNull JSTypeOperation prev, @NotNull JSReferenceExpression expression) {
    super(prev);
    myReferenceName = expression.getReferenceName();
    myNavigationElement = expression;
    myExpressionType = JSTypeGuardUtil.getOperationType(expression);
  }

  @Override
  protected @NotNull JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // The operation type is captured at construction and only expanded here, per context; a null
    // expansion leaves the incoming type unchanged.
    final JSType refType = context.expandOperationType(myExpressionType);

    // The property is appended only when the reference has a non-empty name and its type is known
    // and not strict; otherwise the previous type passes through as is.
    if (!StringUtil.isEmpty(myReferenceName) && refType != null && !TypeScriptUtil.isStrictType(refType)) {
      return JSTypeGuardUtil.appendProperty(type, myReferenceName, myNavigationElement, context.getContextReference());
    }

    return type;
  }

  /**
   * An expression that resolves to nothing is reported as not strict, without asking the resolve
   * utility.
   */
  public static boolean isResolveStrict(@NotNull final JSReferenceExpression expression) {
    final ResolveResult[] results = expression.multiResolve(false);
    return results.length == 0 ? false : JSResolveUtil.isResolveStrict(expression, results);
  }
}
