package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an unqualified name resolves to through an import: the qualified name it is imported by and
 * the element it names, when that is known.
 */
public class JSImportedElementResolveResult {
  @NotNull public final String qualifiedName;
  /**
   * Null when the element the name stands for is not known.
   */
  @Nullable public final PsiElement resolvedElement;

  /**
   * Values are stored as given, without checks.
   */
  public JSImportedElementResolveResult(@NotNull String qualifiedName, @Nullable PsiElement resolvedElement) {
    this.qualifiedName = qualifiedName;
    this.resolvedElement = resolvedElement;
  }
}
