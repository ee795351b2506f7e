package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A name in braces of an import or export, with its alias if any.
 */
public interface ES6ImportExportSpecifier extends ES6ImportExportDeclarationPart, JSPsiReferenceElement, PsiPolyVariantReference, PsiNamedElement {
  /**
   * Null when the specifier has no as.
   */
  @Nullable
  ES6ImportExportSpecifierAlias getAlias();

  @Override
  @Nullable
  String getReferenceName();

  @Override
  @Nullable
  PsiElement getReferenceNameElement();

  /**
   * Renaming the specifier renames the name it refers to.
   */
  @Override
  default PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // Renaming goes through the reference, so the written name changes with the element it refers
    // to.
    return handleElementRename(name);
  }

  boolean isDefault();

  /**
   * The results of resolve with the aliases on the way resolved to what they stand for.
   */
  @NotNull
  ResolveResult[] resolveOverAliases();
}
