package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;

import org.jetbrains.annotations.Nullable;

/**
 * A reference that is an element of its own, e.g. a type name.
 */
public interface JSPsiReferenceElement extends JSElement, PsiPolyVariantReference {
  /**
   * The name as text; getReferenceNameElement gives the element that holds it in the tree.
   */
  @Nullable
  String getReferenceName();

  @Nullable
  PsiElement getReferenceNameElement();
}
