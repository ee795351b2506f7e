/*
 * Adds a property, named by a string known when the operation is built, to the previous
 * operation's type. applyForPrevType delegates to JSTypeGuardUtil.appendProperty and passes along
 * the stored element and the context reference.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Property appending operation derived from {@code Object.prototype.hasOwnProperty()} method call
 */
public final class JSNarrowTypeByHasOwnPropertyCallOperation extends JSChainedTypeOperationBase {

  @NotNull private final String myValue;
  /**
   * Given to appendProperty as the element the added property refers to; it may be null.
   */
  @Nullable private final PsiElement myNavigationElement;

  public JSNarrowTypeByHasOwnPropertyCallOperation(@NotNull JSTypeOperation prev,
                                                   @NotNull String value,
                                                   @Nullable PsiElement resolveContext) {
    super(prev);
    myValue = value;
    myNavigationElement = resolveContext;
  }

  @Override
  @NotNull
  public JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType prevType) {
    return JSTypeGuardUtil.appendProperty(prevType, myValue, myNavigationElement, context.getContextReference());
  }
}
