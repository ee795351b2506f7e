package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSCallExpression extends JSCallLikeExpression, JSImplicitElementProvider, StubBasedPsiElement<JSCallExpressionStub> {
  @Nullable
  JSArgumentList getArgumentList();

  @Nullable
  JSExpression getStubSafeMethodExpression();

  boolean isRequireCall();

  boolean isDefineCall();
}
