/*
 * A call with a nullable argument list and method expression, plus tests for require and define
 * calls.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSCallExpression extends JSCallLikeExpression, JSImplicitElementProvider {
  @Nullable
  JSArgumentList getArgumentList();

  @Nullable
  JSExpression getStubSafeMethodExpression();

  boolean isRequireCall();

  boolean isDefineCall();
}
