/*
 * A non-null assertion expression, x!, giving the inner expression.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptNotNullExpression extends JSExpression {
  @Nullable
  JSExpression getExpression();
}
