/*
 * Supplies default behaviour for call-like expressions. Type arguments come from nested TypeScript
 * type arguments. The qualifier type is derived from the callee reference. Arguments are read
 * through an argument holder that only JSCallExpression implementors provide.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSCallLikeExpressionCommon extends JSCallLikeExpression {
  @Override
  @NotNull
  default JSTypeDeclaration[] getTypeArguments() {
    return TypeScriptPsiUtil.getNestedTypeArguments(this);
  }

  @Override
  @Nullable
  default JSType getQualifierType() {
    // Only a qualified reference callee yields a type: for a.b() the type of a is used, while b()
    // or (f)() gives null.
    final JSExpression methodExpression = getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) return null;

    final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
    if (qualifier == null) return null;

    // Wraps the qualifier expression itself, so the type is derived from that PSI rather than
    // computed here.
    return new JSPsiBasedTypeOfType(qualifier, false);
  }

  @Nullable
  default JSArgumentsHolder getArgumentsHolder() {
    // Implementors that are not JSCallExpression get null unless they override this.
    return this instanceof JSCallExpression ? ((JSCallExpression)this).getArgumentList() : null;
  }

  @Override
  @NotNull
  default JSExpression[] getArguments() {
    final JSArgumentsHolder sequence = getArgumentsHolder();
    // A missing holder maps to the shared empty array, so callers never receive null.
    return sequence == null ? JSExpression.EMPTY_ARRAY : sequence.getArguments();
  }

}
