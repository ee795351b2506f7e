package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A name in braces of an import or export, with its alias if any.
 */
public interface ES6ImportExportSpecifier extends ES6ImportExportDeclarationPart, JSPsiReferenceElement, PsiPolyVariantReference {
  @Nullable
  ES6ImportExportSpecifierAlias getAlias();

  @Nullable
  String getReferenceName();

  @Nullable
  PsiElement getReferenceNameElement();

  boolean isDefault();

  /**
   * The results of resolve with the aliases on the way resolved to what they stand for.
   */
  @NotNull
  ResolveResult[] resolveOverAliases();
}
