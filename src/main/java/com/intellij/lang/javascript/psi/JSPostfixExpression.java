package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

public interface JSPostfixExpression extends JSExpression {
  @Nullable
  JSExpression getExpression();

  @Nullable
  IElementType getOperationSign();

  @Nullable
  ASTNode getOperationNode();
}
