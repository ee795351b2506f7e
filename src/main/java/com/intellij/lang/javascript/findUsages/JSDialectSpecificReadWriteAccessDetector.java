package com.intellij.lang.javascript.findUsages;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * The rules of a dialect for telling reads of a value from writes.
 */
public interface JSDialectSpecificReadWriteAccessDetector {
  /**
   * Whether the element is a variable (or the like) that may be read and written.
   */
  boolean isReadWriteAccessible(@NotNull PsiElement element);

  /**
   * Whether the declaration also writes a value (it has an initializer).
   */
  boolean isDeclarationWriteAccess(@NotNull PsiElement element);

  /**
   * Whether the expression (usually a reference) is read, written, or both at its place.
   */
  @NotNull
  ReadWriteAccessDetector.Access getExpressionAccess(@NotNull PsiElement expression);
}
