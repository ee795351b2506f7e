/*
 * JavaScript narrowing on the truthiness of a discriminant property. Instead of filtering union
 * members, it appends the checked property to the type, attached to the stored navigation element.
 * The discriminant check passes only for a reference expression whose type is any or whose resolve
 * is not strict.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JavaScriptNarrowTypeByDiscriminantTruthinessOperation
  extends TypeScriptNarrowTypeByDiscriminantTruthinessOperation {

  /**
   * A null or non-reference element makes checkDiscriminant return false.
   */
  private final @Nullable PsiElement myNavigationElement;

  public JavaScriptNarrowTypeByDiscriminantTruthinessOperation(@NotNull JSTypeOperation prev,
                                                               @NotNull String propertyName,
                                                               @Nullable PsiElement context) {
    super(prev, propertyName, true);
    myNavigationElement = context;
  }

  @Override
  protected @NotNull JSType narrowTypeByDiscriminantTruthiness(@NotNull JSApplyTypeOperationContext context,
                                                               @NotNull JSType type) {
    // The narrowed type is the input type with the property added, not a subset of union members.
    return JSTypeGuardUtil.appendProperty(type, myPropertyName, myNavigationElement, context.getContextReference());
  }

  @Override
  protected boolean checkDiscriminant(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type, @NotNull JSType topOwnerType) {
    // Applies to an any type whatever the resolve, and to other types only when the reference does
    // not resolve strictly.
    return myNavigationElement instanceof JSReferenceExpression &&
           (type instanceof JSAnyType ||
            !JSAppendReferencedPropertyToTypeOperation.isResolveStrict((JSReferenceExpression)myNavigationElement));
  }
}
