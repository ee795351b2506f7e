package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * An element type that builds the PSI element of its own nodes; the parser definition asks it
 * first. A null result leaves the choice to the parser definition.
 */
public interface PsiGenerator<T extends PsiElement> {
  /**
   * Each element type shown in this package returns a new element here rather than null.
   */
  @Nullable
  T construct(ASTNode node);
}
