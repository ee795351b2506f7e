package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiQualifiedReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSReferenceExpression extends JSExpression, JSQualifiedExpression, PsiPolyVariantReference, PsiQualifiedReference {
  /**
   * Narrows the qualifier of PsiQualifiedReference to a JS expression; null for an unqualified
   * reference.
   */
  @Override
  @Nullable
  JSExpression getQualifier();

  @Override
  @Nullable
  String getReferenceName();

  @Nullable
  String getReferencedName();

  @Nullable
  PsiElement getReferenceNameElement();

  /**
   * The namespace qualifier of an ActionScript reference such as ns::name, if any.
   */
  @Nullable
  JSReferenceExpression getNamespaceElement();

  /**
   * Never null, so every reference falls into one of the three kinds.
   */
  @NotNull
  Kind getReferenceKind();

  boolean shouldCheckReferences();

  /**
   * What a reference stands for in its place.
   */
  enum Kind {
    PropertyAccess, ImportExport, Other
  }
}
