package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassExpressionImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A TypeScript class used as an expression; stubs are those of class declarations.
 */
public class TypeScriptClassExpressionElementType extends TypeScriptClassElementType {
  public TypeScriptClassExpressionElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  /**
   * Only the PSI class differs; stubs are created and read by the superclass, so both kinds share
   * one stub format.
   */
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptClassExpressionImpl(node);
  }
}
