/*
 * TypeScript variant of the type evaluation helper that always takes types from type guards and
 * builds TypeScript-specific guard checkers.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeEvaluationHelper extends JSTypeEvaluationHelper {

  public static final TypeScriptTypeEvaluationHelper INSTANCE = new TypeScriptTypeEvaluationHelper();

  @Override
  protected boolean shouldGetTypeFromTypeGuard(@NotNull JSEvaluateContext context) {
    // Ignores the context and returns true for every evaluation.
    return true;
  }

  @Override
  @NotNull
  protected JSTypeGuardChecker createGuard(@NotNull JSReferenceExpression reference,
                                           @Nullable JSType startType,
                                           @Nullable PsiElement resolveElement) {
    // Passes the reference, the starting type and the resolved element, either of the last two
    // possibly null.
    return TypeScriptTypeGuard.createTypeScriptTypeGuard(reference, startType, resolveElement);
  }
}
