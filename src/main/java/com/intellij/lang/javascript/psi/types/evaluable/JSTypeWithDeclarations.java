package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A type that stands for what a reference resolves to, and can list those declarations.
 */
public interface JSTypeWithDeclarations extends JSType {
  /**
   * The declarations the reference resolves to; never null, possibly empty.
   */
  @NotNull
  Collection<PsiElement> getDeclarations();
}
