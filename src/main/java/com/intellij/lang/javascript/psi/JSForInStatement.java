package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSForInStatement extends JSLoopStatement {
  @Nullable
  JSVarStatement getVarDeclaration();

  @Nullable
  JSExpression getVariableExpression();

  @Nullable
  JSExpression getCollectionExpression();

  @Nullable
  PsiElement getDeclarationStatement();

  boolean isForEach();

  boolean isForAwait();
}
