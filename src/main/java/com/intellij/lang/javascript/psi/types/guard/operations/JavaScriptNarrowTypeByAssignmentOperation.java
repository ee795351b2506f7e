/*
 * JavaScript narrowing on assignment: reuses the inherited initializer evaluation, but widens
 * literal and fresh object literal results to their apparent type. When nothing usable is found,
 * it falls back to a non-strict union of any and the declared type.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JavaScriptNarrowTypeByAssignmentOperation extends TypeScriptNarrowTypeByAssignmentOperation {

  public JavaScriptNarrowTypeByAssignmentOperation(@NotNull JSTypeOperation prev, @NotNull PsiElement element,
                                                   @NotNull ReadWriteAccessDetector.Access access, @Nullable JSExpression initializer,
                                                   boolean isDeclarationPlace) {
    super(prev, element, access, initializer, isDeclarationPlace);
  }

  @Override
  protected JSType evaluateInitializerType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType expressionType) {
    JSType evaluated = super.evaluateInitializerType(context, expressionType);
    JSTypeSource source = context.getDefaultTypeSource();
    // A null or any result is treated as unknown and goes to the fallback below.
    if (evaluated != null && !(evaluated instanceof JSAnyType)) {
      if (evaluated instanceof JSFreshObjectLiteralType || evaluated instanceof JSLiteralType) {
        // The exact literal is widened, so a later read sees the general type rather than the
        // single assigned value.
        return JSTypeUtils.getApparentType(evaluated);
      }
      return evaluated;
    }

    // Both members, and the union itself, are made non-strict, so the variable can still be used
    // as any while keeping its declared type visible.
    return JSTypeGuardUtil.getUnionType(ContainerUtil.immutableList(
      JSAnyType.get(source.getSourceElement(), false),
      context.getDeclaredType().copyWithStrict(false)
    ), source).copyWithStrict(false);
  }
}
